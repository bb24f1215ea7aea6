/*
 * A text field backed by a FixedLengthPlainDocument built from maxLength, which also sets its
 * column width.
 */
package com.daldeno.dsmlink.gui;

import javax.swing.JTextField;

public class FixedField extends JTextField {
    public FixedField(int maxLength) {
        this(null, maxLength);
    }

    public FixedField(String text, int maxLength) {
        super(new FixedLengthPlainDocument(maxLength), text, maxLength);
    }
}

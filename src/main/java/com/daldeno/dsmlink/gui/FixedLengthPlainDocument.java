package com.daldeno.dsmlink.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that refuses any insert which would make its text longer than maxLength.
 */
public class FixedLengthPlainDocument extends PlainDocument
{
    public FixedLengthPlainDocument(int _maxLength)
    {
        maxLength = _maxLength;
    }

    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
    {
        if (str == null || getLength() + str.length() > maxLength)
            return;
        super.insertString(offset, str, attr);
    }

    private int maxLength;
}

/*
 * A settings panel that builds its editors, then saves their values.
 */
package com.daldeno.dsmlink.data;

import javax.swing.JPanel;

public abstract class PropertyEditPanel extends JPanel {
    public abstract void initialize();
    public abstract void persistValues(boolean retainLocally);
}

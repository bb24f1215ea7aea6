/*
 * One editable setting: builds its row, then saves its value.
 */
package com.daldeno.dsmlink.data;

import javax.swing.JPanel;

public interface PropertyDesc {
    public void initialize(JPanel panel, int y);
    public void persistValues(boolean retainLocally);
}

/*
 * Tests that the options dialog returns what the user changed through its controls, and that it
 * keeps the text update interval within bounds. JUnit creates a new instance for each test method,
 * so each test gets a fresh dialog.
 */
package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.Test;

public class OptionsDialogTest
{
    OptionsDialog dialog = new OptionsDialog(new JFrame());

    @Test
    public void okReturnsWhatTheUserSet()
    {
        dialog.setAutoframeOnCapture(false);
        dialog.setBlankOnCapture(true);
        dialog.setGraphUpdate("4");
        dialog.setPortList(new ArrayList(Arrays.asList("/dev/ttyS0", "/dev/ttyS1")), 0);
        dialog.setECUTypeSelection("2G");
        assertEquals("/dev/ttyS0", dialog.getSelectedPort());

        // Each control is moved away from its set value: both boxes toggle, the port moves to the
        // second entry, and 1G replaces 2G.
        dialog.autoframeBox.doClick();
        dialog.blankBox.doClick();
        dialog.graphUpdateText.setText("7");
        dialog.portCombo.setSelectedIndex(1);
        dialog.type1GBtn.doClick();
        dialog.okBtn.doClick();

        assertEquals(JOptionPane.OK_OPTION, dialog.getCloseValue());
        assertTrue(dialog.getAutoframeOnCapture());
        assertFalse(dialog.getBlankOnCapture());
        assertEquals("7", dialog.getGraphUpdate());
        assertEquals("/dev/ttyS1", dialog.getSelectedPort());
        assertEquals("1G", dialog.getECUTypeSelection());

        dialog.setPortList(null, -1);
        assertNull(dialog.getSelectedPort());
        dialog.cancelBtn.doClick();
        assertEquals(JOptionPane.CANCEL_OPTION, dialog.getCloseValue());
    }

    @Test
    public void intervalsStayInOneToHundred()
    {
        dialog.setTextUpdate("20");
        // Out-of-range values are clamped to 1-100 (500 becomes 100, 0 becomes 1), and text that
        // is not a number falls back to the last value set, 20.
        dialog.textUpdateText.setText("500");
        assertEquals("100", dialog.getTextUpdate());
        dialog.textUpdateText.setText("0");
        assertEquals("1", dialog.getTextUpdate());
        dialog.textUpdateText.setText("x");
        assertEquals("20", dialog.getTextUpdate());
    }
}

package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;

import com.daldeno.dsmlink.TestSupport;

import javax.swing.JFrame;

import org.junit.Test;

public class TPSDialogTest
{
    /** The scale field takes percent in 1/128 steps up to what the ECU byte holds (199 %). */
    @Test
    public void scaleFieldKeepsToWhatTheECUHolds() throws Exception
    {
        TestSupport.loadProps("", "");
        TPSDialog dialog = new TPSDialog(new JFrame());
        assertEquals("199", dialog.scaleValidator.validateText("100", "200"));
        assertEquals("33", dialog.scaleValidator.validateText("100", "33"));
        assertEquals("100", dialog.scaleValidator.validateText("100", "x"));
    }
}

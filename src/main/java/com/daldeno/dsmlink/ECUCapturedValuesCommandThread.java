/*
 * Shows the captured-values dialog with no preliminary read, since getData just returns true. On
 * OK, pushData calls the dialog's pushUpdates on a worker thread; any other close value goes to
 * cleanup.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.gui.CapturedValuesDialog;

import javax.swing.JOptionPane;

public class ECUCapturedValuesCommandThread extends CommandThread
{
    public ECUCapturedValuesCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }
    
    public boolean getData()
        throws Exception
    {
        return true;
    }

    public boolean doSwing()
        throws Exception
    {
        if (ecuDiag == null)
        {
            ecuDiag = new CapturedValuesDialog(parentFrame);
        }

        // The dialog is cached, so it is re-initialized on each open.
        ecuDiag.initialize();
            
        ecuDiag.show();

        return ecuDiag.getCloseValue() == JOptionPane.OK_OPTION;
    }

    CapturedValuesDialog ecuDiag = null;

    public void pushData()
        throws Exception
    {
        ecuDiag.pushUpdates();
    }
}

/*
 * Opens the display-values dialog after loading the ECU's table of contents into the shared
 * Dataset, but only when it holds no data. The dialog applies its own changes on OK or cancel, so
 * doSwing ends the chain itself.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.gui.DisplayValuesDialog;

import javax.swing.JOptionPane;

public class DisplayValuesCommandThread extends CommandThread
{
    public DisplayValuesCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }
    
    public boolean getData()
        throws Exception
    {
        if (!Dataset.getInstance().hasData())
        {
            // When the Dataset already holds data, it is reused without reading from the ECU.
            Dataset.getInstance().getECUTOC();
        }
        return true;
    }

    public boolean doSwing()
        throws Exception
    {
        if (calcDialog == null)
        {
            calcDialog = new DisplayValuesDialog(parentFrame);
        }

        // initialize runs on every open, so the cached dialog is refreshed each time.
        calcDialog.initialize();
            
        calcDialog.show();

        if (calcDialog.getCloseValue() == JOptionPane.OK_OPTION)
        {
            calcDialog.doOKUpdate();
        }
        else
        {
            calcDialog.doCancelUpdate();
        }
        return false; // updates are applied here, pushData is never needed
    }

    DisplayValuesDialog calcDialog = null;

    public void pushData()
        throws Exception
    {
        // this function intentionally left blank
    }
}

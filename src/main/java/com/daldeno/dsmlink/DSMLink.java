/*
 * Program entry point. It loads Environment and user calculation properties before building the
 * main frame, optionally passes the first argument as the initial file name, and shows the frame.
 * When no ECU ID has been saved, it keeps prompting until the user chooses 1G or 2G. Any Throwable
 * during startup is logged, and the process then exits with status 1.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import javax.swing.JOptionPane;

public class DSMLink
{
    public static void main(String[] args)
    {
        try
        {
            Environment.loadProps();

            CalcProps.loadUserProps();
            
            MainFrameJFC mainFrame = new MainFrameJFC();
            
            if (args.length > 0)
            {
                // Only args[0] is used; any further arguments are ignored.
                mainFrame.setInitialFilename(args[0]);
            }
            mainFrame.setVisible(true);

            if (!Environment.hasSelectedECUID())
            {
                final String CHOICE_1G_TEXT = "1G ECU (1990-1994)";
                final String CHOICE_2G_TEXT = "2G ECU (1995-1999)";
                final String[] choices = {CHOICE_1G_TEXT, CHOICE_2G_TEXT};
                int selected = -1;
                // keep asking until the user picks one
                while (selected == -1)
                {
                    // showOptionDialog returns -1 when the dialog is closed without a choice,
                    // which repeats the prompt. The 2G entry is the preselected button.
                    selected = JOptionPane.showOptionDialog(mainFrame, "Select initial ECU type", "ECU Type Selection", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, CHOICE_2G_TEXT);
                }
                // Index 0 stores the 1G ECU IDs; the other choice stores the 2G ones.
                if (selected == 0)
                {
                    Environment.setSelectedECUID(ECUMap.ALL_1G_ECU_IDS);
                }
                else
                {
                    Environment.setSelectedECUID(ECUMap.ALL_2G_ECU_IDS);
                }
            }

            // The debug stream stress loop runs only when the prefs ask for it.
            if (Environment.getBooleanProp("debug.StartStopStreamTest", false))
            {
                new Thread(new StartStopStreamTest(mainFrame)).start();
            }
        }
        catch (Throwable e)
        {
            Debug.logException(e);
            System.err.println("Startup failed: "+e.toString());
            System.exit(1);
        }
    }
}

/*
 * Reads the six-value dash table from the ECU, shows it in display units, converts the edits back
 * into the same array and writes it on OK. A close value other than OK, or an ECU without the
 * DASH_V1 read capability, ends the chain before pushData.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.DashDialog;

import javax.swing.JOptionPane;

public class DashCommandThread extends CommandThread
{
    int[] dashData;

    public DashCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }
    
    public boolean getData()
        throws Exception
    {
        dashData = Environment.getECU().getDashTable();
        return true;
    }

    public boolean doSwing()
        throws Exception
    {
        if (dashDialog == null)
        {
            dashDialog = new DashDialog(parentFrame);
        }
        dashDialog.setCapability();

        if (Environment.getECU().hasReadCapability(ECU.DASH_V1_CAPABILITY_MASK))
        {
            // The first three entries pass to the dialog unchanged as gauge address, offset and
            // scale.
            dashDialog.setGauge(dashData[0], dashData[1], dashData[2]);

            // The knock MIL threshold scales raw 0..255 onto 0..90: raw 128 gives 45.18 + 0.5,
            // which shows as 45.
            dashDialog.setKnockMIL((int)((dashData[3] / 255f) * 90f + 0.5f));
            // Coolant is stored in Celsius offset by 40 and shown in Fahrenheit: raw 130 is 90 C,
            // which gives 194.5 and shows as 194.
            dashDialog.setCoolantMIL((int)((dashData[4] - 40f) * 9f / 5f + 32.5f));
            dashDialog.setCoolantOffset(dashData[5]);

            dashDialog.show();
            if (dashDialog.getCloseValue() != JOptionPane.OK_OPTION)
            {
                return false;
            }

            if (Environment.getECU().hasReadCapability(ECU.DASH_V1_CAPABILITY_MASK))
            {
                dashData[0] = dashDialog.getGaugeAddr();
                dashData[1] = dashDialog.getGaugeOffset();
                dashData[2] = dashDialog.getGaugeScale();

                dashData[3] = (int)((dashDialog.getKnockMIL() / 90f) * 255f + 0.5f);
                // This is the inverse: 194 F gives 90 C + 40.5 = 130.5, which is stored as 130.
                dashData[4] = (int)((dashDialog.getCoolantMIL() - 32f) * 5f / 9f + 40.5f);
                dashData[5] = dashDialog.getCoolantOffset();
            }

            return true;
        }
        else
        {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    DashDialog dashDialog = null;
    

    public void pushData()
        throws Exception
    {
        Environment.getECU().setDashTable(dashData);
    }
}

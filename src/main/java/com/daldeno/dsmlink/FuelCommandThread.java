/*
 * Reads an 18-value fuel table, shows entries 0..16 as percentages and entry 17 as dead time, then
 * rebuilds the raw values from the dialog and writes the same array on OK. A close value other
 * than OK, or a missing FUEL_TABLE_V1 read capability, ends the chain before pushData.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.FuelDialog;

import javax.swing.JOptionPane;

public class FuelCommandThread extends CommandThread
{
    int[] values;
    public FuelCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }

    public boolean getData()
        throws Exception
    {
        values = Environment.getECU().getFuelTable();
        return true;
    }

    public boolean doSwing()
        throws Exception
    {
        if (fuelDiag == null)
        {
            fuelDiag = new FuelDialog(parentFrame);
        }
        fuelDiag.setCapability();

        if (Environment.getECU().hasReadCapability(ECU.FUEL_TABLE_V1_CAPABILITY_MASK))
        {
            // Starting at MAX_VALUE lets the first cell replace the offset. The offset keeps the
            // smallest-magnitude percent among cells 0..15 and drops to 0 when a cell of no
            // smaller magnitude has a different sign. For example, cells 5, 8, 3 give 3, and cells
            // 5, -8 give 0.
            int offset = Integer.MAX_VALUE;

            for (int i=0; i<17; i++)
            {
                int val = values[i];
                float rawPercent;
                if (i < 16)
                {
                    // For cells 0..15, raw 256 is 100 percent, so raw 64 shows as 25.
                    rawPercent = (val / 256f) * 100f;
                }
                else
                {
                    // Cell 16 is shifted by 100, so raw 256 is 0 and raw 281 gives 9.77, which
                    // shows as 10.
                    rawPercent = (val / 256f) * 100f - 100f;
                }

                // The int cast truncates toward zero, so this rounds away from zero.
                if (rawPercent < 0)
                {
                    rawPercent -= 0.5f;
                }
                else
                {
                    rawPercent += 0.5f;
                }
                int percent = (int)rawPercent;

                fuelDiag.setValue(i, percent);

                if (i < 16)
                {
                    if (Math.abs(percent) < Math.abs(offset))
                    {
                        offset = percent;
                    }
                    else if (CommandHandler.sign(percent) != CommandHandler.sign(offset))
                    {
                        offset = 0;
                    }
                }
            }
            fuelDiag.setOffsetValue(offset);

            // Dead time is shown as raw times 15.
            fuelDiag.setDeadTime(values[17]*15);

            fuelDiag.show();
            if (fuelDiag.getCloseValue() != JOptionPane.OK_OPTION)
            {
                return false;
            }

            if (Environment.getECU().hasReadCapability(ECU.FUEL_TABLE_V1_CAPABILITY_MASK))
            {
                for (int i=0; i<17; i++)
                {
                    int percent = fuelDiag.getValue(i);
                    float rawValue;
                    if (i < 16)
                    {
                        rawValue = (percent / 100f) * 256f;
                    }
                    else
                    {
                        // This is the inverse for cell 16: 10 gives 281.6, which is stored as 282.
                        rawValue = ((percent + 100f) * 256f / 100f);
                    }
                    if (rawValue < 0)
                    {
                        rawValue -= 0.5f;
                    }
                    else
                    {
                        rawValue += 0.5f;
                    }
                    values[i] = (int)rawValue;
                }

                // For example, a dead time of 100 gives 6.67 + 0.5, which is stored as 7.
                values[17] = (int)(fuelDiag.getDeadTime() / 15f + 0.5f);
            }

            return true;
        }
        else
        {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    FuelDialog fuelDiag = null;

    public void pushData()
        throws Exception
    {
        Environment.getECU().setFuelTable(values);
    }
}

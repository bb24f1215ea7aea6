/*
 * Reads the ECU's four-value ALS table on a worker thread, shows it in a dialog in display units,
 * then converts the edits back to raw values and writes the table. getData fills alsData, doSwing
 * converts it to display form and rewrites it in place, and pushData sends that same array, so the
 * base class must run them in that order. If the dialog is not closed with OK, or the ECU lacks
 * the ALS_V1 read capability, the chain stops before pushData.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.ALSDialog;

import javax.swing.JOptionPane;

public class ALSCommandThread extends CommandThread
{
    int[] alsData;

    public ALSCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }
    
    public boolean getData()
        throws Exception
    {
        alsData = Environment.getECU().getALSTable();
        return true;
    }

    public boolean doSwing()
        throws Exception
    {
        if (alsDialog == null)
        {
            alsDialog = new ALSDialog(parentFrame);
        }

        if (Environment.getECU().hasReadCapability(ECU.ALS_V1_CAPABILITY_MASK))
        {
            // Bit 0 of alsData[0] is the ALS enable flag and bit 1 is the clutch flag; on
            // write-back both are rebuilt from zero.
            alsDialog.setALSEnable((alsData[0] & 1) != 0);
            alsDialog.setClutchEnable((alsData[0] & 2) != 0);

            // Timing maps raw 0..255 onto -61.5..28.5. The int cast truncates toward zero, so
            // adding or subtracting 0.5 rounds away from zero: raw 128 gives -16.32, then -16.82,
            // then -16.
            float tmpVal = (alsData[1] / 255f) * 90f - 61.5f;
            if (tmpVal < 0)
            {
                tmpVal -= 0.5f;
            }
            else
            {
                tmpVal += 0.5f;
            }
            alsDialog.setTiming((int)tmpVal);

            // Fuel percent is raw/128*100, so raw 64 shows as 50 and raw 128 as 100. A negative
            // result is clamped to 0 instead of being rounded.
            float rawPercent = (alsData[2] / 128f) * 100f;
            if (rawPercent < 0)
            {
                rawPercent = 0;
            }
            else
            {
                rawPercent += 0.5f;
            }
            alsDialog.setFuel((int)rawPercent);

            // Each raw RPM step is 31.25, so raw 255 gives 7968.75 and shows as 7969.
            alsDialog.setRPM((int)(alsData[3] * 31.25f + 0.5f));

            alsDialog.show();
            if (alsDialog.getCloseValue() != JOptionPane.OK_OPTION)
            {
                return false;
            }

            if (Environment.getECU().hasReadCapability(ECU.ALS_V1_CAPABILITY_MASK))
            {
                int alsCtl = 0;
                if (alsDialog.getALSEnable())
                {
                    alsCtl |= 1;
                }
                if (alsDialog.getClutchEnable())
                {
                    alsCtl |= 2;
                }
                alsData[0] = alsCtl;

                // This is the inverse of the timing mapping. For example, -16 gives (45.5 / 90) *
                // 255 = 128.9, which rounds to 129. The result is capped at 255 so it fits one
                // byte: raw 255 shows as 29, which maps back to 256.
                float tmpVal1 = ((alsDialog.getTiming() + 61.5f) / 90f) * 255f;
                if (tmpVal1 < 0)
                {
                    tmpVal1 -= 0.5f;
                }
                else
                {
                    tmpVal1 += 0.5f;
                }
                alsData[1] = (int)tmpVal1;
                if (alsData[1] > 255)
                {
                    alsData[1] = 255;
                }

                int percent = alsDialog.getFuel();
                // This is the inverse of the fuel mapping, with negatives clamped to 0. For
                // example, 50 percent gives 64.5, which is stored as 64.
                float rawValue = (percent / 100f) * 128f;
                if (rawValue < 0)
                {
                    rawValue = 0;
                }
                else
                {
                    rawValue += 0.5f;
                }
                alsData[2] = (int)rawValue;

                // This is the inverse of the RPM mapping: 8000 gives 256.5, which is truncated to
                // 256 and then capped to 255.
                alsData[3] = (int)(alsDialog.getRPM() / 31.25f + 0.5f);
                if (alsData[3] > 255)
                {
                    alsData[3] = 255;
                }
            }

            return true;
        }
        else
        {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    ALSDialog alsDialog = null;
    

    public void pushData()
        throws Exception
    {
        Environment.getECU().setALSTable(alsData);
    }
}

/*
 * Reads the stored DTC list and the misc-tools array from the ECU, then lists each code with its
 * description beside checkboxes decoded from miscVals[1]. After the dialog closes, miscVals[1] is
 * rebuilt from the checkboxes and the array is written back on OK. getData fills dtcs and
 * miscVals, doSwing reads and rewrites them, and pushData writes and then drops both, so every run
 * must start with getData.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.Formatter;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECUDTC;
import com.daldeno.dsmlink.gui.DTCDialog;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Shows the stored DTCs and the control bits held in miscVals[1]. The bit layout depends on the
 * capability flag: MISC_TOOLS_V1 is checked before MISC_TOOLS_V2, and an ECU with neither gets the
 * mismatch error.
 */
public class DTCCommandThread extends CommandThread
{
    public DTCCommandThread(MainFrameJFC _parentFrame)
    {
        super(_parentFrame);
    }
    
    public boolean getData()
        throws Exception
    {
        ECU ecu = Environment.getECU();
    
        // block until done reading these
        dtcs = ecu.getDTCs();
        miscVals = ecu.getMiscTools();
        
        return true;
    }

    /**
     * Holds Integer DTC codes, as the cast in doSwing requires.
     */
    Vector dtcs = null;
    int[] miscVals = null;

    public boolean doSwing()
        throws Exception
    {
        ECU ecu = Environment.getECU();

        if (dtcDialog == null)
        {
            dtcDialog = new DTCDialog(parentFrame);
        }
        // The dialog is cached across runs, so cells are reset before the current codes are added.
        dtcDialog.setCapability();
        
        // setup the dtcs
        dtcDialog.resetCells();
        for (int i=0; i<dtcs.size(); i++)
        {
            Integer dtcInt = (Integer)dtcs.elementAt(i);
            // Each code is shown as four hex digits, with its description looked up using the
            // ECU's ID.
            dtcDialog.addDTC(Formatter.toHex4(dtcInt), ECUDTC.getDTCDesc(ecu.getECUID(true), dtcInt));
        }
        
        // setup dtc controls
        if (ecu.hasReadCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK))
        {
            // Under MISC_TOOLS_V1, bits 0 to 6 of miscVals[1] drive seven checkboxes.
            dtcDialog.set_evap_egr_mdp((miscVals[1] & ECU.DTC_EVAP_EGR_MDP_MASK) != 0);
            dtcDialog.set_cat_o2((miscVals[1] & ECU.DTC_O2_CAT_MASK) != 0);
            dtcDialog.set_misfire((miscVals[1] & ECU.DTC_MISFIRE_MASK) != 0);
            dtcDialog.set_fueltrim((miscVals[1] & ECU.DTC_FUELTRIM_MASK) != 0);
            dtcDialog.set_trans((miscVals[1] & ECU.DTC_TRANS_MASK) != 0);
            dtcDialog.set_closedloop((miscVals[1] & ECU.DTC_CLOSED_LOOP_MASK) != 0);
            dtcDialog.set_idle((miscVals[1] & ECU.DTC_IDLE_MASK) != 0);
        }
        else if (ecu.hasReadCapability(ECU.MISC_TOOLS_V2_CAPABILITY_MASK))
        {
            // Under MISC_TOOLS_V2, only bits 0 to 5 are used.
            dtcDialog.set_egr_v2((miscVals[1] & ECU.DTC_EGR_V2_MASK) != 0);
            dtcDialog.set_o2_v2((miscVals[1] & ECU.DTC_O2_V2_MASK) != 0);
            dtcDialog.set_tps_v2((miscVals[1] & ECU.DTC_TPS_V2_MASK) != 0);
            dtcDialog.set_vss_v2((miscVals[1] & ECU.DTC_VSS_V2_MASK) != 0);
            dtcDialog.set_knock_v2((miscVals[1] & ECU.DTC_KNOCK_V2_MASK) != 0);
            dtcDialog.set_fuelpump_v2((miscVals[1] & ECU.DTC_FUEL_PUMP_V2_MASK) != 0);
        }
        else
        {
            JOptionPane.showMessageDialog(parentFrame, "ECU version mismatch.  Please upgrade logger software.", "FAILED", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        dtcDialog.show();

        // Cancel also continues to pushData, but pushData writes to the ECU only on OK.
        if (dtcDialog.getCloseValue() != JOptionPane.OK_OPTION && dtcDialog.getCloseValue() != JOptionPane.CANCEL_OPTION)
        {
            return false;
        }

        // Checked in the same order as on read, so V1 takes precedence. miscVals[1] is rebuilt
        // from zero, which clears any bit outside these masks; the other entries keep the values
        // read from the ECU. The rebuild also happens on Cancel, but nothing is written then.
        if (ecu.hasReadCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK))
        {
            miscVals[1] = 0;
            if (dtcDialog.get_evap_egr_mdp())
            {
                miscVals[1] |= ECU.DTC_EVAP_EGR_MDP_MASK;
            }
            if (dtcDialog.get_cat_o2())
            {
                miscVals[1] |= ECU.DTC_O2_CAT_MASK;
            }
            if (dtcDialog.get_misfire())
            {
                miscVals[1] |= ECU.DTC_MISFIRE_MASK;
            }
            if (dtcDialog.get_fueltrim())
            {
                miscVals[1] |= ECU.DTC_FUELTRIM_MASK;
            }
            if (dtcDialog.get_trans())
            {
                miscVals[1] |= ECU.DTC_TRANS_MASK;
            }
            if (dtcDialog.get_closedloop())
            {
                miscVals[1] |= ECU.DTC_CLOSED_LOOP_MASK;
            }
            if (dtcDialog.get_idle())
            {
                miscVals[1] |= ECU.DTC_IDLE_MASK;
            }
        }
        else if (ecu.hasReadCapability(ECU.MISC_TOOLS_V2_CAPABILITY_MASK))
        {
            miscVals[1] = 0;
            if (dtcDialog.get_egr_v2())
            {
                miscVals[1] |= ECU.DTC_EGR_V2_MASK;
            }
            if (dtcDialog.get_o2_v2())
            {
                miscVals[1] |= ECU.DTC_O2_V2_MASK;
            }
            if (dtcDialog.get_tps_v2())
            {
                miscVals[1] |= ECU.DTC_TPS_V2_MASK;
            }
            if (dtcDialog.get_vss_v2())
            {
                miscVals[1] |= ECU.DTC_VSS_V2_MASK;
            }
            if (dtcDialog.get_knock_v2())
            {
                miscVals[1] |= ECU.DTC_KNOCK_V2_MASK;
            }
            if (dtcDialog.get_fuelpump_v2())
            {
                miscVals[1] |= ECU.DTC_FUEL_PUMP_V2_MASK;
            }
        }

        return true;
    }

    DTCDialog dtcDialog = null;

    public void pushData()
        throws Exception
    {
        if (dtcDialog.getCloseValue() == JOptionPane.OK_OPTION)
        {
            Environment.getECU().setMiscTools(miscVals);
        }

        // Dropping both fields here means the next run cannot reuse stale values.
        dtcs = null;
        miscVals = null;
    }
}

/*
 * Edits the RPM limits. getData reads the RPM table and, under V2, the misc bits. doSwing fills a
 * reused dialog from them by capability version and, after OK, writes the edited values back into
 * the same fields. pushData then sends the table, plus the misc bits under V2. Because these
 * fields are shared, getData must run before the other two calls.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.RPMDialog;

import javax.swing.JOptionPane;

/**
 * Edits the RPM table and, under RPM_CONTROL_V2, bit 6 of the misc bits byte.
 */
public class RPMSCommandThread extends CommandThread {
	int[]	rpmData;
	int		miscBits;

	public RPMSCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		rpmData = Environment.getECU().getRPMTable();
		// miscBits is read only under RPM_CONTROL_V2, and pushData writes it back only under the
		// same check, so its other bits round-trip unchanged.
		if(Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK))
			miscBits = Environment.getECU().getMiscBitsControl();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		
		if(rpmDialog == null)
			rpmDialog = new RPMDialog(parentFrame);
		
		rpmDialog.setCapability();
		// RPM_CONTROL_V1 is tested first, so an ECU reporting both uses only the first three fields.
		if(Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V1_CAPABILITY_MASK)) {
			// Under V1, the three values are passed unscaled in both directions.
			rpmDialog.setIdleRPM(rpmData[0]);
			rpmDialog.setLaunchRPM(rpmData[1]);
			rpmDialog.setRevRPM(rpmData[2]);
        } else if(Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK)) {
            rpmDialog.setIdleRPM(rpmData[0]);
            rpmDialog.setLaunchRPM(rpmData[1]);
            rpmDialog.setRevRPM(rpmData[2]);
            rpmDialog.setShiftRPM(rpmData[3]);
            // Uses the same 2 × 0.62125 speed scale as the N2O editor: raw 40 gives 49.7 + 0.5,
            // shown as 50.
            rpmDialog.setLaunchSpeed((int)(rpmData[4]*2f*.62125f+0.5f));
            // Uses 31.25 per count with no rounding term: raw 3 gives 93.75, shown as 93. The
            // write-back adds 0.5, so 93 gives 2.976 + 0.5 and is stored as raw 3 again.
            rpmDialog.setIdleFCOffset((int)(rpmData[5]*31.25f));
            rpmDialog.setClutchEnabled((miscBits & 0x40) != 0);
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Reached only when one version matched. A cancel returns false before any field is
		// changed.
		rpmDialog.show();
		if(rpmDialog.getCloseValue() != JOptionPane.OK_OPTION)
			return false;
		
		if(Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V1_CAPABILITY_MASK)) {
			rpmData[0] = rpmDialog.getIdleRPM();
			rpmData[1] = rpmDialog.getLaunchRPM();
			rpmData[2] = rpmDialog.getRevRPM();
        } else if (Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK)) {
            rpmData[0] = rpmDialog.getIdleRPM();
            rpmData[1] = rpmDialog.getLaunchRPM();
            rpmData[2] = rpmDialog.getRevRPM();
            rpmData[3] = rpmDialog.getShiftRPM();
            rpmData[4] = (int) (rpmDialog.getLaunchSpeed()/2f/.62125f+0.5f);
            rpmData[5] = (int) (rpmDialog.getIdleFCOffset()/31.25f+0.5f);

            if(rpmDialog.getClutchEnabled()) {
                miscBits |= 0x40;
            } else {
                // 0xbf clears bit 6 and keeps bits 0–5 and 7.
                miscBits &= 0xbf;
            }
        }

		
		return true;
	}
	
	RPMDialog rpmDialog = null;
	
	public void pushData() throws Exception {
		Environment.getECU().setRPMTable(rpmData);
		if(Environment.getECU().hasReadCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK))
			Environment.getECU().setMiscBitsControl(miscBits);
	}
}

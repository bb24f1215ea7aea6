/*
 * Edits the N2O table. getData reads it, and doSwing converts its raw bytes into RPM limits, a
 * throttle percentage, speed, knock and, under V2, timing for a reused dialog. After OK, doSwing
 * converts the edited values back into the same array, and pushData writes that array to the ECU.
 * n2oData is shared across these calls, so getData must run first.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.N2ODialog;

import javax.swing.JOptionPane;

public class N2OCommandThread extends CommandThread {
	int[]	n2oData;
	
	public N2OCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		n2oData = Environment.getECU().getN2OTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		int	n2oCtl;

		if(n2oDialog == null)
			n2oDialog = new N2ODialog(parentFrame);
		n2oDialog.setCapability();
		if(Environment.getECU().hasReadCapability(ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK)) {
			n2oDialog.setN2OEnable((n2oData[5] & 0x80) != 0);
			// Each raw count is 31.25 rpm: raw 128 gives 4000.
			n2oDialog.setLoRPM((int)(n2oData[0]*31.25f+0.5f));
			n2oDialog.setHiRPM((int)(n2oData[1]*31.25f+0.5f));
			// Raw 32..255 maps to 0..100% without clamping: raw 255 gives 100.
			n2oDialog.setTPS((int)(100*(n2oData[2]-32.0f)/223.0f+0.5f));
			// Each raw count is 2 × 0.62125 units: raw 50 gives 62.125 + 0.5, shown as 62.
			n2oDialog.setSpeed((int)(n2oData[3]*2*.62125f+0.5f));
			// The 0..255 range is spread over 0..90: raw 128 gives 45.18 + 0.5, shown as 45.
			n2oDialog.setKnock((int)(n2oData[4]/255f*90f+0.5f));
            if(Environment.getECU().hasReadCapability(ECU.N2O_V2_CAPABILITY_MASK)) {
                // Timing is stored biased at 128 with its sign flipped: raw 118 shows 10, and raw
                // 138 shows -10.
                n2oDialog.setTiming((n2oData[6] - 128) * -1);
            }
			n2oDialog.show();
			if(n2oDialog.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			if(Environment.getECU().hasReadCapability(ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK)) {
				// Only the enable bit 7 of index 5 changes; the other bits, such as bit 6 that
				// MiscCommandThread reads, are kept.
				n2oCtl = n2oData[5] & ~0x80;
				if(n2oDialog.getN2OEnable())
					n2oCtl |= 0x80;
				n2oData[5] = n2oCtl;
				n2oData[0] = (int)(n2oDialog.getLoRPM()/31.25f+0.5f);
				n2oData[1] = (int)(n2oDialog.getHiRPM()/31.25f+0.5f);
				n2oData[2] = (int)(n2oDialog.getTPS()*223f/100f+32.0f+0.5f);
				n2oData[3] = (int)(n2oDialog.getSpeed()/2f/.62125f+0.5f);
				n2oData[4] = (int)(n2oDialog.getKnock()/90.0f*255.0f+0.5f);
                if(Environment.getECU().hasReadCapability(ECU.N2O_V2_CAPABILITY_MASK)) {
                    // Inverse of the timing display mapping: 10 gives raw 118.
                    n2oData[6] = (n2oDialog.getTiming() * -1) + 128;
                }
			}
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	N2ODialog n2oDialog = null;

	public void pushData() throws Exception {
		
		Environment.getECU().setN2OTable(n2oData);
	}

}

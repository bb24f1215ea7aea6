/*
 * Lets the user edit the ECU knock table as an RPM and a throttle percentage. getData reads the
 * raw table into knockData, doSwing converts the first two bytes for a reused dialog and, after
 * OK, converts the edited values back into the same array, and pushData writes that array to the
 * ECU. The three calls share knockData, so getData must run before the other two.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.KnockDialog;

import javax.swing.JOptionPane;

public class KnockCommandThread extends CommandThread {
	int[]	knockData;

    /**
     * Constructor
     */
	public KnockCommandThread(MainFrameJFC _parentFrame) {
        super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		knockData = Environment.getECU().getKnockTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		int	tmpval;
		
		float	val;
		
		if(knockDialog == null)
			knockDialog = new KnockDialog(parentFrame);
			
		if(Environment.getECU().hasReadCapability(ECU.KNOCK_V1_CAPABILITY_MASK)) {
			// Each raw count is 31.25 rpm, rounded to the nearest rpm: raw 96 gives 3000.
			knockDialog.setRPM((int)(knockData[0]*31.25f+0.5f));
			// Raw 32..255 maps to 0..100%: raw 143 gives 49.8, and the 0.5 rounding shows it as
			// 50. Results outside the range are clamped and not rounded.
			val = (knockData[1]-32f)*100f/223f;
			if(val < 0)
				val = 0;
			else if(val > 100)
				val = 100;
			else
				val += 0.5f;
			knockDialog.setTPS((int)val);
			knockDialog.show();
			if(knockDialog.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			if(Environment.getECU().hasReadCapability(ECU.KNOCK_V1_CAPABILITY_MASK)) {
				// Inverse of the RPM scaling, capped at 255 so it fits a byte: 3000 rpm gives raw
				// 96, while 9000 rpm gives 288 and is stored as 255.
				tmpval = (int)(knockDialog.getRPM()/31.25f+0.5f);
				if(tmpval > 255)
					tmpval = 255;
				knockData[0] = tmpval;
				// 50% gives 111.5 + 32 + 0.5 = 144.0, which is stored as 144.
				val = knockDialog.getTPS()*223f/100f+32.0f+0.5f;
				tmpval = (int)val;
				if(tmpval > 255)
					tmpval = 255;
				knockData[1] = tmpval;
			}
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	KnockDialog knockDialog = null;
	
	public void pushData() throws Exception {
		Environment.getECU().setKnockTable(knockData);
	}
}

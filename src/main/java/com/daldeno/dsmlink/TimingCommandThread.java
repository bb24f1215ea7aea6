/*
 * Edits the 16-entry ignition advance table. getData reads it, and doSwing copies entries 0–15
 * into a reused dialog and, after OK, back into the same array. pushData writes that array to the
 * ECU. Without IGN_TABLE_V1 capability, a mismatch message is shown and false is returned.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.TimingDialog;

import javax.swing.JOptionPane;

public class TimingCommandThread extends CommandThread {
	int[]	values;
	
	public TimingCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		values = Environment.getECU().getIgnAdvTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		int	i;
		
		if(tmgDiag == null)
			tmgDiag = new TimingDialog(parentFrame);
			
		tmgDiag.setCapability();
		if(Environment.getECU().hasReadCapability(ECU.IGN_TABLE_V1_CAPABILITY_MASK)) {
			for(i=0; i<16; i++) {
				// Values pass through unscaled, and the array must hold at least 16 entries.
				tmgDiag.setValue(i, values[i]);
			}
			tmgDiag.show();
			// A cancel leaves the values unchanged and returns false.
			if(tmgDiag.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			if(Environment.getECU().hasReadCapability(ECU.IGN_TABLE_V1_CAPABILITY_MASK)) {
				for(i=0; i<16; i++) {
					values[i] = tmgDiag.getValue(i);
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
	
	TimingDialog tmgDiag = null;

	public void pushData() throws Exception {
		Environment.getECU().setIgnAdvTable(values);
	}
}

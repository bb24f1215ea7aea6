/*
 * Edits the TPS table. getData reads it, and doSwing shows the offset, scale and four flag bits of
 * index 2 in a reused dialog, then writes them back in place after OK. pushData sends the array to
 * the ECU. Without TPS V1 capability, a mismatch message is shown and false is returned.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.TPSDialog;

import javax.swing.JOptionPane;

public class TPSCommandThread extends CommandThread {
	int[]	tpsData;

	public TPSCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		tpsData = Environment.getECU().getTPSTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		
		if(tpsDialog == null)
			tpsDialog = new TPSDialog(parentFrame);
		
		if(Environment.getECU().hasReadCapability(ECU.TPS_V1_CAPABILITY_MASK)) {
			tpsDialog.setAdjustTPS((tpsData[2] & 0x08) != 0);
			tpsDialog.setTPSOffset(tpsData[0]);
			// The scale is stored as an offset from 128, where 128 means 100%: raw 0 gives 100,
			// raw -64 gives 50, and raw 32 gives 125.5, shown as 125. Results below zero show as
			// 0.
			float rawPercent = ((tpsData[1] + 128) / 128f) * 100f;
			if (rawPercent < 0) {
				rawPercent = 0;
			} else {
				rawPercent = rawPercent + 0.5f;
			}
			tpsDialog.setTPSScale((int) rawPercent);
			tpsDialog.setDisableIdle((tpsData[2] & 0x02) != 0);
			tpsDialog.setMovingIdle((tpsData[2] & 0x04) != 0);
			tpsDialog.setFakeIdle((tpsData[2] & 0x01) != 0);

			tpsDialog.show();
			if(tpsDialog.getCloseValue() != JOptionPane.OK_OPTION)
				return false;

			if(Environment.getECU().hasReadCapability(ECU.TPS_V1_CAPABILITY_MASK)) {
				tpsData[0] = tpsDialog.getTPSOffset();
				int percent = tpsDialog.getTPSScale();
				float rawValue = (percent / 100f) * 128f;
				if(rawValue < 0)
					rawValue = 0;
				else
					rawValue += 0.5f;
				// Inverse of the scale mapping: 125% gives 160 + 0.5, which becomes 160 and is
				// stored as 32 after subtracting 128. A negative percent is stored as -128.
				tpsData[1] = (int)rawValue - 128;
				// Index 2 is rebuilt from the four flags alone, so any other bits it held are
				// cleared.
				int tpsCtl = 0;
				if(tpsDialog.getAdjustTPS())
					tpsCtl |= 0x08;
				if(tpsDialog.getDisableIdle())
					tpsCtl |= 0x02;
				if(tpsDialog.getMovingIdle())
					tpsCtl |= 0x04;
				if(tpsDialog.getFakeIdle())
					tpsCtl |= 0x01;
				tpsData[2] = tpsCtl;
			}
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	TPSDialog tpsDialog = null;

	public void pushData() throws Exception {
		Environment.getECU().setTPSTable(tpsData);
	}
}

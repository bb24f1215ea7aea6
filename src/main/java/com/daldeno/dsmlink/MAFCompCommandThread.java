/*
 * Edits the MAF compensation and speed-density tables together. getData reads both tables from the
 * ECU. doSwing turns their raw signed values into percentages in one dialog and, after OK,
 * converts the edited values back into the same arrays. pushData then writes both tables. The
 * arrays are shared fields, so getData must run first. The edit runs only when the ECU reports MAF
 * compensation V1 or V2 together with speed-density V1; otherwise a mismatch message is shown and
 * false is returned.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.MAFCompDialog;

import javax.swing.JOptionPane;

public class MAFCompCommandThread extends CommandThread {
	int[]	mafValues;
	int[]	sdValues;

	public MAFCompCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		mafValues = Environment.getECU().getMAFCompTable();
		sdValues = Environment.getECU().getSDTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		int		i, val, percent;
		float	rawValue, rawPercent;
		
		if(mafCompDiag == null)
			mafCompDiag = new MAFCompDialog(parentFrame);
		mafCompDiag.setCapability();
		ECU ecu = Environment.getECU();
		if((ecu.hasReadCapability(ECU.MAF_COMP_V1_CAPABILITY_MASK) ||
				ecu.hasReadCapability(ECU.MAF_COMP_V2_CAPABILITY_MASK)) &&
				ecu.hasReadCapability(ECU.SPEED_DENSITY_V1_CAPABILITY_MASK)) {
			for(i=0; i<9; i++) {
				val = mafValues[i];
	
				// Raw value is scaled so that 128 equals 100%.
				rawPercent = (val / 128.0f) * 100.0f;
				// Rounds away from zero, because the int cast truncates toward zero: raw 64 gives
				// 50.5, shown as 50, and raw -64 gives -50.5, shown as -50.
				if(rawPercent < 0)
					rawPercent = rawPercent - 0.5f;
				else
					rawPercent = rawPercent + 0.5f;
				percent = (int)rawPercent;
				mafCompDiag.setMAFValue(i, percent);
			}
			
			if(ecu.hasReadCapability(ECU.MAF_COMP_V2_CAPABILITY_MASK)) {
				// Under V2, index 9 holds a selector value that is passed through without scaling.
				mafCompDiag.setMAFSelect(mafValues[9]);
			}
	
			// Speed-density values
			for(i=0; i<17; i++) {
				val = sdValues[i];
	
				// Raw value is scaled so that 128 equals 100%.
				rawPercent = (val / 128.0f) * 100.0f;
				if(rawPercent < 0)
					rawPercent = rawPercent - 0.5f;
				else
					rawPercent = rawPercent + 0.5f;
				percent = (int)rawPercent;
				// VE cells are shown as 100 plus the offset percent: raw 0 shows as 100, and raw
				// 32 gives 25.5, which truncates to 25 and shows as 125.
				mafCompDiag.setVEValue(i, 100 + percent);
			}
	
			// Speed-density misc items
			mafCompDiag.setMAPEnable((sdValues[19] & 0x01) == 0x01);
			mafCompDiag.setSDEnable((sdValues[19] & 0x80) == 0x80);
			// The masked clamp bits are not shifted down, so the even value 0..126 is multiplied
			// by 25: 0x7E gives 126 × 25 = 3150.
			mafCompDiag.setMAFClamp( (int) ((sdValues[19]&0x7E) * 1600f/64f ));
			mafCompDiag.show();
			if(mafCompDiag.getCloseValue() != JOptionPane.OK_OPTION)
				return false;
			if(ecu.hasReadCapability(ECU.MAF_COMP_V1_CAPABILITY_MASK) ||
					ecu.hasReadCapability(ECU.MAF_COMP_V2_CAPABILITY_MASK)) {
				for(i=0; i<9; i++) {
					percent = mafCompDiag.getMAFValue(i);
					rawValue = (percent / 100.0f) * 128.0f;
					if(rawValue < 0)
						rawValue = rawValue - 0.5f;
					else
						rawValue = rawValue + 0.5f;
					mafValues[i] = (int)rawValue;
				}
				
				if(ecu.hasReadCapability(ECU.MAF_COMP_V2_CAPABILITY_MASK)) {
					mafValues[9] = mafCompDiag.getMAFSelect();
				}
	
				// Speed-density values
				for(i=0; i<17; i++) {
					// Removes the +100 display offset before scaling: a shown 125 becomes 25%,
					// which gives 32.0 + 0.5 and is stored as raw 32.
					percent = mafCompDiag.getVEValue(i) - 100;
					rawValue = (percent / 100.0f) * 128.0f;
					if(rawValue < 0)
						rawValue = rawValue - 0.5f;
					else
						rawValue = rawValue + 0.5f;
					sdValues[i] = (int)rawValue;
				}
	
				// Speed-density misc items
                sdValues[19] = ((int)(mafCompDiag.getMAFClamp()/1600f*64f+0.5f) ) & 0x7e;
				if(mafCompDiag.getSDEnable())
					sdValues[19] |= 0x80;
				if(mafCompDiag.getMAPEnable())
					sdValues[19] |= 0x01;
			}
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	MAFCompDialog mafCompDiag = null;

	public void pushData() throws Exception {
		Environment.getECU().setMAFCompTable(mafValues);
		Environment.getECU().setSDTable(sdValues);
	}
}

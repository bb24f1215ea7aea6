package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.MiscDialog;

import javax.swing.JOptionPane;

/**
 * Shows miscellaneous tool flags and fan-control bits. pushData is empty, so dialog changes are
 * never written by this class.
 */
public class MiscCommandThread extends CommandThread {
	int[]	miscTools;
	int[]	n2oTable;
	int		miscBits;
	
	public MiscCommandThread(MainFrameJFC _parentFrame) {
		super(_parentFrame);
	}
	
	public boolean getData() throws Exception {
		ECU ecu = Environment.getECU();
		miscBits = ecu.getFanControlBits();
		miscTools = ecu.getMiscTools();
		// The N2O table is read only under this capability; otherwise n2oTable stays null, and
		// doSwing reads it only under the same check.
		if(ecu.hasReadCapability(139264))
			n2oTable = ecu.getN2OTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		
		if(miscDialog == null)
			miscDialog = new MiscDialog(parentFrame);
		
		ECU ecu = Environment.getECU();
		
		miscDialog.setCapability();

		// ===== MISC CATEGORY =====
		if(ecu.hasReadCapability(65552)) {
			// Each checkbox reflects one bit of miscTools[0].
			miscDialog.setFuelPump((miscTools[0] & 0x02) != 0);
			miscDialog.setEvap((miscTools[0] & 0x01) != 0);
			miscDialog.setEGR((miscTools[0] & 0x08) != 0);
			miscDialog.setFPR((miscTools[0] & 0x04) != 0);
			miscDialog.setBCS((miscTools[0] & 0x20) != 0);
			// The injector mask at index 2 needs a further capability beyond the one guarding this
			// block.
			if(ecu.hasReadCapability(65536))
				miscDialog.setInjMask(miscTools[2]);
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// ===== FAN CONTROL =====
		if(ecu.hasReadCapability(34820)) {
			if(ecu.hasReadCapability(2052)) {
				miscDialog.setFans((miscBits & 0x03) != 0);
				miscDialog.setInvertCAS((miscBits & 0x80) != 0);
			}
			if(ecu.hasReadCapability(34816)) {
				miscDialog.setBaseTiming((miscBits & 0x20) != 0);
				miscDialog.setDiagPin((miscBits & 0x10) != 0);
				miscDialog.setIATBaro((miscBits & 0x08) != 0);
			}
			if(ecu.hasReadCapability(32768)) {
				miscDialog.setInvertClutch((miscBits & 0x01) != 0);
				miscDialog.setOpenloop((miscBits & 0x02) != 0);
			}
			if(ecu.hasReadCapability(139264))
				miscDialog.setFPS((n2oTable[5] & 0x40) != 0);
			// The dialog is shown only when the fan-control capability is present, and its close
			// value is not read.
			miscDialog.show();
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	MiscDialog miscDialog = null;

	public void pushData() throws Exception {
	}
}

/*
 * Loads miscellaneous ECU settings into a reused dialog. getData reads the fan-control bits, the
 * misc tools table and, when an N2O capability is reported, the N2O table. doSwing maps single
 * bits of these into dialog fields, choosing which bits to read by capability version. If the
 * misc-tools capability or every fan/misc-bits capability is missing, it shows a version-mismatch
 * message and returns false.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.gui.MiscDialog;

import javax.swing.JOptionPane;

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
		// The two masks are ORed into one argument. When this check fails, n2oTable stays null,
		// and doSwing repeats the same check before it reads the table.
		if(ecu.hasReadCapability(ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK))
			n2oTable = ecu.getN2OTable();
		return true;
	}
	
	public boolean doSwing() throws Exception {
		
		if(miscDialog == null)
			miscDialog = new MiscDialog(parentFrame);
		
		ECU ecu = Environment.getECU();
		
		miscDialog.setCapability();

		// ===== MISC CATEGORY =====
		if(ecu.hasReadCapability(ECU.MISC_TOOLS_V1_CAPABILITY_MASK | ECU.MISC_TOOLS_V2_CAPABILITY_MASK)) {
			// Each of the five flags is one bit of miscTools[0], tested against the ECU's named
			// masks.
			miscDialog.setFuelPump((miscTools[0] & ECU.FUEL_PUMP_MISC_MASK) != 0);
			miscDialog.setEvap((miscTools[0] & ECU.EVAP_SOLENOID_MISC_MASK) != 0);
			miscDialog.setEGR((miscTools[0] & ECU.EGR_SOLENOID_MISC_MASK) != 0);
			miscDialog.setFPR((miscTools[0] & ECU.FPR_SOLENOID_MISC_MASK) != 0);
			miscDialog.setBCS((miscTools[0] & ECU.WG_SOLENOID_MISC_MASK) != 0);
			if(ecu.hasReadCapability(ECU.MISC_TOOLS_V2_CAPABILITY_MASK))
				miscDialog.setInjMask(miscTools[2]);
		} else {
			JOptionPane.showMessageDialog(parentFrame,
				"ECU version mismatch.  Please upgrade logger software.",
				"FAILED", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// ===== FAN CONTROL =====
		if(ecu.hasReadCapability(ECU.FAN_CONTROL_V1_CAPABILITY_MASK | ECU.MISC_BITS_V1_CAPABILITY_MASK | ECU.MISC_BITS_V2_CAPABILITY_MASK)) {
			// Bit meanings depend on the version: bits 0–1 are the fans under fan-control or
			// misc-bits V1, but under misc-bits V2 bit 0 is clutch invert and bit 1 is open loop.
			if(ecu.hasReadCapability(ECU.FAN_CONTROL_V1_CAPABILITY_MASK | ECU.MISC_BITS_V1_CAPABILITY_MASK)) {
				miscDialog.setFans((miscBits & 0x03) != 0);
				miscDialog.setInvertCAS((miscBits & 0x80) != 0);
			}
			if(ecu.hasReadCapability(ECU.MISC_BITS_V1_CAPABILITY_MASK | ECU.MISC_BITS_V2_CAPABILITY_MASK)) {
				miscDialog.setBaseTiming((miscBits & 0x20) != 0);
				miscDialog.setDiagPin((miscBits & 0x10) != 0);
				miscDialog.setIATBaro((miscBits & 0x08) != 0);
			}
			if(ecu.hasReadCapability(ECU.MISC_BITS_V2_CAPABILITY_MASK)) {
				miscDialog.setInvertClutch((miscBits & 0x01) != 0);
				miscDialog.setOpenloop((miscBits & 0x02) != 0);
			}
			if(ecu.hasReadCapability(ECU.N2O_V1_CAPABILITY_MASK | ECU.N2O_V2_CAPABILITY_MASK))
				miscDialog.setFPS((n2oTable[5] & 0x40) != 0);
			// The dialog is shown only after all the fan and misc-bit fields are set, and its
			// close value is not examined.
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

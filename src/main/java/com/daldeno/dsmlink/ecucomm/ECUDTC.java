/*
 * Maps diagnostic trouble code numbers to text descriptions using two static tables, one for 2G
 * ECUs and one for 1G ECUs, which the static block fills once when the class loads. getDTCDesc
 * picks a table by testing the ECU ID against ECUMap.ALL_2G_ECU_IDS and falls back to
 * NOT_FOUND_DESC when the code is absent. The int overload boxes the code and goes through the
 * same lookup.
 */
package com.daldeno.dsmlink.ecucomm;

import java.util.Hashtable;

/**
 * Class to represent a description for an ECU DTC number.
 */
public class ECUDTC
{
	/**
	 * Returned for any code missing from the chosen table, so getDTCDesc never returns null.
	 */
	public static final String NOT_FOUND_DESC = "DTC not found in lookup table";
	/**
	 * Any bit shared with ALL_2G_ECU_IDS selects the 2G table, and every other ID uses the 1G
	 * table. For a 2G ID, 0x0301 finds "Cylinder 1 misfire detected", while 0x11 finds no entry
	 * and gives NOT_FOUND_DESC. A null dtc makes Hashtable.get throw a NullPointerException.
	 */
	public static String getDTCDesc(int ecuID, Integer dtc) {
		String desc;
		// 2G ECU IDs use the 2G table
		if ((ecuID & ECUMap.ALL_2G_ECU_IDS) != 0) {
			desc = (String) descs2g.get(dtc);
		} else {
			desc = (String) descs1g.get(dtc);
		}
		if (desc == null) { desc = NOT_FOUND_DESC; }
		return desc;		
	}
	/**
	 * Boxes the code so that lookups match the Integer keys stored in the tables.
	 */
	public static String getDTCDesc(int ecuID, int dtc) {
		return getDTCDesc(ecuID, new Integer(dtc));
	}

	/**
	 * Keys are four-hex-digit codes such as 0x0420. Only the static block adds entries, and no
	 * method here changes them later.
	 */
	static Hashtable descs2g = new Hashtable();
	/**
	 * Keys are two-hex-digit codes such as 0x41, so the same fault can carry a different number in
	 * each table.
	 */
	static Hashtable descs1g = new Hashtable();

	static {
		// Runs once at class load, before any getDTCDesc call can read the tables.
		descs2g.put(new Integer(0x0100), "Volume air flow circuit malfunction");
		descs2g.put(new Integer(0x0105), "Barometric pressure circuit malfunction");
		descs2g.put(new Integer(0x0110), "Intake air temperature circuit malfunction");
		descs2g.put(new Integer(0x0115), "Engine coolant temperature circuit malfunction");
		descs2g.put(new Integer(0x0120), "Throttle position circuit malfunction");
		descs2g.put(new Integer(0x0125), "Excessive time to enter closed loop fuel control");
		descs2g.put(new Integer(0x0130), "02 sensor circuit malfunction (front)");
		descs2g.put(new Integer(0x0135), "02 sensor heater circuit malfunction (front)");
		descs2g.put(new Integer(0x0136), "02 sensor circuit malfunction (rear)"); // verify this?
		descs2g.put(new Integer(0x0141), "02 sensor heater circuit malfunction (rear)"); // verify this?
		descs2g.put(new Integer(0x0170), "Fuel trim malfunction");
		descs2g.put(new Integer(0x0201), "Injector circuit malfunction - Cylinder 1");
		descs2g.put(new Integer(0x0202), "Injector circuit malfunction - Cylinder 2");
		descs2g.put(new Integer(0x0203), "Injector circuit malfunction - Cylinder 3");
		descs2g.put(new Integer(0x0204), "Injector circuit malfunction - Cylinder 4");
		descs2g.put(new Integer(0x0300), "Random misfire detected");
		descs2g.put(new Integer(0x0301), "Cylinder 1 misfire detected");
		descs2g.put(new Integer(0x0302), "Cylinder 2 misfire detected");
		descs2g.put(new Integer(0x0303), "Cylinder 3 misfire detected");
		descs2g.put(new Integer(0x0304), "Cylinder 4 misfire detected");
		descs2g.put(new Integer(0x0325), "Knock sensor 1 circuit malfunction");
		descs2g.put(new Integer(0x0335), "Crankshaft position sensor circuit malfunction");
		descs2g.put(new Integer(0x0340), "Camshaft position sensor circuit malfunction");
		descs2g.put(new Integer(0x0400), "Exhaust gas recirculation flow malfunction");
		descs2g.put(new Integer(0x0420), "Catalyst efficiency below threshold");
		descs2g.put(new Integer(0x0440), "Evaporative emission control system malfunction");
		descs2g.put(new Integer(0x0443), "Evaporative system purge control valve circuit malfunction");
		descs2g.put(new Integer(0x0500), "Vehicle speed sensor malfunction");
		descs2g.put(new Integer(0x0505), "Idle control system malfunction");
		descs2g.put(new Integer(0x0700), "Transmission");
		descs2g.put(new Integer(0x1300), "Ignition timing adjustment circuit malfunction");
		descs2g.put(new Integer(0x1400), "Manifold Differential Pressure (MDP) sensor circuit malfunction");
		descs2g.put(new Integer(0x1500), "Generator FR terminal circuit malfunction");
	
		// Some 1G entries repeat 2G text under another number, for example 0x12 here and 0x0100
		// above, so the ECU ID alone decides how a code is read.
		descs1g.put(new Integer(0x11), "02 sensor circuit malfunction (front)");
		descs1g.put(new Integer(0x12), "Volume air flow circuit malfunction");
		descs1g.put(new Integer(0x13), "Intake air temperature circuit malfunction");
		descs1g.put(new Integer(0x14), "Throttle position circuit malfunction");
		descs1g.put(new Integer(0x21), "Engine coolant temperature circuit malfunction");
		descs1g.put(new Integer(0x22), "Crankshaft position sensor circuit malfunction");
		descs1g.put(new Integer(0x23), "Camshaft position sensor circuit malfunction");
		descs1g.put(new Integer(0x24), "Vehicle speed sensor malfunction");
		descs1g.put(new Integer(0x25), "Barometric pressure circuit malfunction");
		descs1g.put(new Integer(0x31), "Knock sensor 1 circuit malfunction");
		descs1g.put(new Integer(0x41), "Injector circuit malfunction");
		descs1g.put(new Integer(0x42), "Fuel pump circuit malfunction");
		descs1g.put(new Integer(0x43), "EGR circuit malfunction");
		descs1g.put(new Integer(0x44), "Ignition circuit malfunction");
	}
}

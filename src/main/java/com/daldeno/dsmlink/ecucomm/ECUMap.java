/*
 * Builds and serves a static table of named ECU memory locations for each ECU model, found by name
 * or by address. The public getters call init on first use. Init registers the 2G and 1G
 * locations, fills the "5vIn" alias group and its aliases, and records renamed legacy names. It
 * then turns each ECU's list of hash names into a sorted list of location objects. Each ECU id is
 * a bit flag, so masks such as ALL_2G_ECU_IDS select several models, and ECU_IDS is walked to
 * apply a mask. A name or address with no registered entry yields a new unregistered ECULocation
 * whose width is derived from the address.
 */
package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class ECUMap {
	public static final int NULL_ECU_ID = 0x00;
	public static final int ECU_95_V1_ID = 0x01;
	public static final int ECU_95_V2_ID = 0x02;
	public static final int ECU_93_V1_ID = 0x10;
	/**
	 * Ids are distinct bits so they can be ORed into masks; ALL_ECU_IDS is 0x01 | 0x02 | 0x10 =
	 * 0x13.
	 */
	public static final int ALL_ECU_IDS = ECU_95_V1_ID | ECU_95_V2_ID | ECU_93_V1_ID;
	public static final int ALL_2G_ECU_IDS = ECU_95_V1_ID | ECU_95_V2_ID;
	public static final int ALL_1G_ECU_IDS = ECU_93_V1_ID;
	/**
	 * Iteration order for every mask loop in this class: 2G V1, 2G V2, then 1G. addToAliasGroup
	 * takes its group width from the first id in this order that has the location.
	 */
	public static final int[] ECU_IDS = { ECU_95_V1_ID, ECU_95_V2_ID, ECU_93_V1_ID };

	public static final int OPT_LOC_START_ECU_95 = 0xE0;
	public static final int OPT_LOC_START_ECU_93 = 0x96;
	
	/**
	 * Takes a single ECU id, not a mask: both 2G ids share one start value, and any other value,
	 * including NULL_ECU_ID or a combined mask, throws.
	 */
	public static int getOptLocStart(int ecuid) {
		switch (ecuid) {
			case ECU_95_V1_ID:
			case ECU_95_V2_ID:
				return OPT_LOC_START_ECU_95;
			case ECU_93_V1_ID:
				return OPT_LOC_START_ECU_93;
			default:
				throw new RuntimeException("getOptLocStart-invalid ecuid");
		}
	}

	public static final String ECU_95_V1_NAME = "2G DSM V1";
	public static final String ECU_95_V2_NAME = "2G DSM V2";
	public static final String ECU_93_V1_NAME = "1G DSM V1";
	
	/**
	 * Masks and NULL_ECU_ID also throw a RuntimeException here.
	 */
	public static String getECUDisplayName(int ecuid) {
		switch (ecuid) {
			case ECU_95_V1_ID:
				return ECU_95_V1_NAME;
			case ECU_95_V2_ID:
				return ECU_95_V2_NAME;
			case ECU_93_V1_ID:
				return ECU_93_V1_NAME;
			default:
				throw new RuntimeException("getECUDisplayName-invalid ecuid");
		}
	}

	/**
	 * Builds the tables on first use, then resolves legacy names and falls back to an unregistered
	 * location as _getLocByName does.
	 */
	public static ECULocation getLocByName(int ecuid, String name) {
		if (!initialized) { init(); }
		return _getLocByName(ecuid, name);
	}
	
	/**
	 * Does not trigger init, so init's own helpers can call it while the tables are still being
	 * filled.
	 */
	private static ECULocation _getLocByName(int ecuid, String name) {
		// Legacy names are rewritten before hashing, e.g. "MDPSensor" becomes "RawMDPSensor".
		name = resolveOld(name);
		ECULocation ptr = (ECULocation)locsByName.get(ECULocation.getHashName(ecuid, name));
		if (ptr != null) {
			return ptr;
		} else {
			// dynamic, "detected" needed location
			int addr = Formatter.fromHex(name);
			// The fallback parses the name as a hex address; the object built here is not put in
			// any table, so each call returns a new one.
			int len = 1;
			// Width is 2 only when all bits of 0xF800 are set: 0xF900 & 0xF800 = 0xF800 gives 2,
			// while 0xF1A6 & 0xF800 = 0xF000 gives 1.
			if ((addr & 0xF800) == 0xF800) {
				len = 2; // addresses at 0xF800 and above are two bytes wide
			}
			return new ECULocation(ecuid, name, addr, len);
		}
	}
	
	/**
	 * Checks each name, after legacy resolution, against registered entries only, with no hex
	 * fallback; an empty array returns true. It reads locsByName directly without calling init.
	 */
	public static boolean validNames(int ecuid, String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (locsByName.get(ECULocation.getHashName(ecuid, resolveOld(names[i]))) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only plain locations are indexed by address; aliases are registered with a null address and
	 * are never found here.
	 */
	public static ECULocation getLocByAddr(int ecuid, int addr) {
		if (!initialized) { init(); }
		ECULocation ptr = (ECULocation)locsByAddress.get(ECULocation.getHashAddr(ecuid, addr));
		if (ptr != null) {
			return ptr;
		} else {
			// dynamic, "detected" needed location
			int len = 1;
			if ((addr & 0xF800) == 0xF800) {
				len = 2; // addresses at 0xF800 and above are two bytes wide
			}
			// The fallback name is "0x" plus the four-digit hex form of the address, and the width
			// follows the same 0xF800 rule as _getLocByName.
			return new ECULocation(ecuid, "0x" + Formatter.toHex4(addr), addr, len);
		}
	}

	/**
	 * After init each slot holds that ECU's locations, aliases included, sorted by hash name. An
	 * id with no registrations gives null, and an id outside 0 to 255 throws. The stored list
	 * itself is returned, so a caller's changes alter the shared table.
	 */
	public static ArrayList getECULocations(int ecuid) {
		if (!initialized) { init(); }
		return locHashNamesByECUID[ecuid];
	}
	
	/**
	 * Synchronized and rechecking the flag, so concurrent first callers build the tables once;
	 * getters that skip the lock see the volatile flag set only after everything is built.
	 */
	private static synchronized void init() {
		if (initialized) { return; }
		
		// Locations must come first: addToAliasGroup inside these calls creates the "5vIn" group,
		// and addAlias below logs an error and adds nothing if that group is missing.
		add2GLocations();
		add1GLocations();
		
		// Each alias is registered by name for all three ECU ids and points to the "5vIn" group
		// rather than to an address.
		addAlias(ALL_ECU_IDS, "AVCR4BarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "AVCR3BarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "GM3BarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "AEM35BarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "AEM5BarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "GM333kPaSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "GMIATSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "ApexELBoostSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "ApexELEGTSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "GreddyBoost60", "5vIn");
		addAlias(ALL_ECU_IDS, "GreddyBoost52", "5vIn");
		addAlias(ALL_ECU_IDS, "TechEdge-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "TechEdgeLin-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "AEM-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "AEM-WBO2-gauge", "5vIn");
		addAlias(ALL_ECU_IDS, "AEM-WBO2-gauge-r1", "5vIn");
		addAlias(ALL_ECU_IDS, "DynoJet-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "FJO-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "PLX-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "ZT2-WBO2", "5vIn");
		addAlias(ALL_ECU_IDS, "GSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "FourBarSensor", "5vIn");
		addAlias(ALL_ECU_IDS, "MPX5700ASensor", "5vIn");
		addAlias(ALL_ECU_IDS, "AMtr2246FuelPress", "5vIn");
		addAlias(ALL_ECU_IDS, "AMtr2246OilPress", "5vIn");
		addAlias(ALL_ECU_IDS, "RawLambda", "5vIn");

		// Maps legacy names to current ones; resolveOld follows the chain until a name is no
		// longer a key.
		oldNameMap.put("GreddyBoostSensor", "GreddyBoost60");
		oldNameMap.put("WidebandO2Sensor", "TechEdge-WBO2");
		oldNameMap.put("AEMWidebandO2Sensor", "AEM-WBO2");
		oldNameMap.put("FJOWidebandO2Sensor", "FJO-WBO2");
		oldNameMap.put("PLXWidebandO2Sensor", "PLX-WBO2");
		oldNameMap.put("MDPSensor", "RawMDPSensor");
		oldNameMap.put("AVCRSensor", "AVCR4BarSensor");

		// replace the sorted hash names of each ECU with the locations they refer to
		for (int i = 0; i < locHashNamesByECUID.length; i++) {
			// Slots never filled stay null and are skipped.
			ArrayList nameList = locHashNamesByECUID[i];
			if (nameList == null) {
				continue;
			}
			// Hash names sort as strings; a name registered twice stays in the list twice, so its
			// location appears twice.
			Collections.sort(nameList);
			// A fresh list replaces the slot, so the sorted name list can still be read while the
			// location list is built in the same order.
			locHashNamesByECUID[i] = new ArrayList();
			int cnt = nameList.size();
			ArrayList locList = locHashNamesByECUID[i];
			for (int j = 0; j < cnt; j++) {
				locList.add(locsByName.get(nameList.get(j)));
			}
			nameList.clear();
		}
		
		// Set last so that any reader seeing true finds the tables complete.
		initialized = true;
	}
	
	/**
	 * Volatile so the write at the end of init is visible to getters that test it without locking.
	 */
	private static volatile boolean initialized = false;

	/**
	 * add2GLocation entries serve both 2G ids through one shared object; calls to addLocation with
	 * ECU_95_V2_ID add entries for V2 only.
	 */
	private static void add2GLocations() {
		add2GLocation("AdjToolIgnDelay", 0x000C, 1);
		add2GLocation("AvgAirVolPerRev", 0x0016, 2);
		add2GLocation("IdleSetting", 0x0050, 1);
		add2GLocation("InjOnTime", 0x0057, 2);
		add2GLocation("EngineState", 0x0036, 1);
		add2GLocation("InjMask", 0x0056, 1);
		add2GLocation("KnockRetard", 0x005d, 1);
		add2GLocation("KnockThreshold", 0x005e, 1);
		add2GLocation("LTFuelTrim1", 0x0060, 1);
		add2GLocation("LTFuelTrim2", 0x0061, 1);
		add2GLocation("LTFuelTrim3", 0x0062, 1);
		add2GLocation("LatestSpeed", 0x0063, 1);
		add2GLocation("LearnedIdleOffset", 0x0064, 1);
		add2GLocation("LearnedIdleOffsetAC", 0x0065, 1);
		add2GLocation("LongTermOctane", 0x0066, 1);
		add2GLocation("MILCtl", 0x006F, 1);
		add2GLocation("OpenLoopEnrichment", 0x0084, 1);
		add2GLocation("RawBaroPress", 0x008f, 1);
		add2GLocation("RawBatVolts", 0x0090, 1);
		add2GLocation("RawCoolantTemp", 0x0091, 1);
		add2GLocation("RawFrO2Volts", 0x0092, 1);
		add2GLocation("RawIntakeTemp", 0x0095, 1);
		add2GLocation("RawMDPSensor", 0x0097, 1);
		add2GLocation("RawMPR", 0x0098, 2);
		add2GLocation("RawRrO2Volts", 0x0099, 1);
		add2GLocation("RawThrotPos", 0x009a, 1);
		add2GLocation("STFuelTrim", 0x009f, 1);
		add2GLocation("SavedHwBits1", 0x00a8, 1);
		add2GLocation("SelectedLTFTVal", 0x00b0, 1);
		add2GLocation("TBCrctdAirVolPerRev", 0x00b2, 2);
		add2GLocation("SolenoidCtl", 0x00ce, 1);
		add2GLocation("ManualOLFT", 0x00cf, 1);

		// Width is given explicitly; the 0xF800 rule applies only to unregistered fallbacks.
		add2GLocation("OBDReadiness", 0xF1A6, 1);

		// Knock bytes exist for V2 only; the same name on V1 takes the unregistered fallback path.
		addLocation(ECU_95_V2_ID, "RawKnock1", 0x00b7, 1);
		addLocation(ECU_95_V2_ID, "RawKnock2", 0x00b8, 1);
		addLocation(ECU_95_V2_ID, "RawKnock3", 0x00b9, 1);
		addLocation(ECU_95_V2_ID, "RawKnock4", 0x00ba, 1);

		addLocation(ECU_95_V2_ID, "SDFactor", 0x00d1, 1);
		addLocation(ECU_95_V2_ID, "AvgAirVolPerRevX", 0x00d2, 2);
		addLocation(ECU_95_V2_ID, "AvgAirVolPerRevZ", 0x00d3, 2);
		addLocation(ECU_95_V2_ID, "AvgAirVolPerRevY", 0x00d6, 2);
		
		addLocation(ECU_95_V2_ID, "OffsetCoolantTemp", 0x00d7, 1);
		addLocation(ECU_95_V2_ID, "RawIntakeTempInput", 0x00d8, 1);
		addLocation(ECU_95_V2_ID, "RawBaroPressInput", 0x00d9, 1);

		addLocation(ECU_95_V2_ID, "RuntimeMask", 0xF55A, 1);
		
		// group definitions
		addToAliasGroup(GRP_FiveVoltInput, ALL_2G_ECU_IDS, "RawMDPSensor", "MDP Sensor");
		addToAliasGroup(GRP_FiveVoltInput, ALL_2G_ECU_IDS, "RawRrO2Volts", "Rear O2 Sensor");
		addToAliasGroup(GRP_FiveVoltInput, ECU_95_V2_ID, "RawBaroPressInput", "Baro Pressure Sensor");
		addToAliasGroup(GRP_FiveVoltInput, ECU_95_V2_ID, "RawIntakeTempInput", "Intake Temp");
	}
	
	/**
	 * Every entry here is registered for ECU_93_V1_ID only. Many names match 2G names but have
	 * their own addresses and sometimes widths, e.g. LearnedIdleOffset is 2 bytes here and 1 byte
	 * for 2G.
	 */
	private static void add1GLocations() {
		add1GLocation("ToolIgnDelay", 0x007a, 1);
		add1GLocation("AvgAirVolPerRev", 0x0007, 2);
		add1GLocation("IdleSetting", 0x0032, 1);
		add1GLocation("InjMask", 0x003b, 1);
		add1GLocation("InjOnTime", 0x003c, 2);
		add1GLocation("EngineState", 0x0029, 1);
		add1GLocation("KnockRetard", 0x0046, 1);
		add1GLocation("LTFuelTrim1", 0x0048, 1);
		add1GLocation("LTFuelTrim2", 0x008c, 1);
		add1GLocation("LTFuelTrim3", 0x0049, 1);
		add1GLocation("LatestSpeed", 0x0085, 1);
		add1GLocation("LearnedIdleOffset", 0x004a, 2);
		add1GLocation("LearnedIdleOffsetAC", 0x004b, 2);
		add1GLocation("LongTermOctane", 0x004e, 1);
		add1GLocation("MILCtl", 0x0053, 1);
		add1GLocation("OpenLoopEnrichment", 0x0059, 1);
		add1GLocation("RawBaroPress", 0x0065, 1);
		add1GLocation("RawBatVolts", 0x0066, 1);
		add1GLocation("RawCoolantTemp", 0x0067, 1);
		add1GLocation("RawFrO2Volts", 0x0068, 1);
		add1GLocation("RawIntakeTemp", 0x0069, 1);
		add1GLocation("RawMPR", 0x006a, 2);
		add1GLocation("RawThrotPos", 0x006b, 1);
		add1GLocation("RawEGRTemp", 0x008d, 1);
		add1GLocation("STFuelTrim", 0x006e, 1);
		add1GLocation("AlteredHwBits1", 0x0005, 1);
		add1GLocation("LikeSavedHwBits1", 0x004c, 1);
		add1GLocation("FromAlteredHwBits1", 0x002f, 1);
		add1GLocation("SelectedLTFTVal", 0x0070, 1);
		add1GLocation("TBCrctdAirVolPerRev", 0x0075, 2);
		add1GLocation("SolenoidCtl", 0x0072, 1);
		add1GLocation("ManualOLFT", 0x0086, 1);

		add1GLocation("SDFactor", 0x0084, 1);
		add1GLocation("AvgAirVolPerRevX", 0x0081, 2);
		add1GLocation("AvgAirVolPerRevY", 0x0082, 2);
		add1GLocation("AvgAirVolPerRevZ", 0x0083, 2);

		add1GLocation("RawIntakeTempInput", 0x0087, 1);
		add1GLocation("RawBaroPressInput", 0x0088, 1);

		add1GLocation("RuntimeMask", 0x008e, 1);
		add1GLocation("OffsetCoolantTemp", 0x008f, 1);
		
		add1GLocation("MiscHwBits", 0xF5B3, 1);
		
		// Adds 1G entries to the same group that add2GLocations used, since init calls that method
		// first.
		addToAliasGroup(GRP_FiveVoltInput, ECU_93_V1_ID, "RawEGRTemp", "EGR Temp");
		addToAliasGroup(GRP_FiveVoltInput, ECU_93_V1_ID, "RawBaroPressInput", "Baro Pressure Sensor");
		addToAliasGroup(GRP_FiveVoltInput, ECU_93_V1_ID, "RawIntakeTempInput", "Intake Temp");
		addToAliasGroup(GRP_FiveVoltInput, ECU_93_V1_ID, "RawFrO2Volts", "Front O2 Sensor");
	}

	/**
	 * Registers the location under V1, then reuses the same object under V2's hash name and
	 * address.
	 */
	protected static final void add2GLocation(String name, int address, int width) {
		ECULocation tmpLoc = addLocation(ECU_95_V1_ID, name, address, width);
		int[] ecuids = ECU_IDS;
		int ecuidsLen = ecuids.length;
		// Mask 2 matches only ECU_95_V2_ID, because 0x01 & 2 = 0 and 0x10 & 2 = 0, so the loop
		// adds exactly one more key pair.
		int ecuidmask = 2;
		// the same location object is shared with the V2 ECU
		for (int i = 0; i < ecuidsLen; i++) {
			if ((ecuidmask & ecuids[i]) != 0) {
				addLocation(ECULocation.getHashName(ecuids[i], name),
						    ECULocation.getHashAddr(ecuids[i], address),
						    ecuids[i], tmpLoc); 
			}
		}
	}
	
	protected static final void add1GLocation(String name, int address, int width) {
		addLocation(ECU_93_V1_ID, name, address, width);
	}

	/**
	 * Builds the location and indexes it under its own hash name and hash address.
	 */
	protected static final ECULocation addLocation(int ecuid, String name, int address, int width) {
		ECULocation loc = new ECULocation(ecuid, name, address, width);
		addLocation(loc.getHashName(), loc.getHashAddr(), ecuid, loc);
		return loc;
	}
	
	/**
	 * Creates the ECU's hash-name list on first use. A null hashAddr keeps the entry out of the
	 * address table, which addAlias relies on. A repeated hash name overwrites the map entry but
	 * is appended to the list again.
	 */
	protected static final void addLocation(String hashName, Integer hashAddr, int ecuid, ECULocation loc) {
		if (locHashNamesByECUID[ecuid] == null) { locHashNamesByECUID[ecuid] = new ArrayList(); }
		locHashNamesByECUID[ecuid].add(hashName);
		locsByName.put(hashName, loc);
		if (hashAddr != null) {
			locsByAddress.put(hashAddr, loc);
		}
	}
	
	/**
	 * Resolves addrName for each ECU in the mask and logs each miss. The first location found sets
	 * the group width, and one entry is added for the whole mask; if none is found, nothing is
	 * added.
	 */
	protected static final void addToAliasGroup(String groupName, int ecuidmask, String addrName, String addrDesc) {
		int[] ecuids = ECU_IDS;
		int ecuidsLen = ecuids.length;
		ECULocation tmpLoc = null;
		for (int i = 0; i < ecuidsLen; i++) {
			if ((ecuidmask & ecuids[i]) != 0) {
				ECULocation tmpLoc2 = _getLocByName(ecuids[i], addrName);
				if (tmpLoc2 == null) {
					Debug.logErr("addToAliasGroup: failed to find " + addrName + " for ecuid " + ecuids[i]);
				} else if (tmpLoc == null) {
					tmpLoc = tmpLoc2;
				}
			}
		}
		if (tmpLoc == null) {
			Debug.logErr("addToAliasGroup: failed to find " + addrName + " for ecumask " + ecuidmask);
			return;
		}
		AliasGroup group = AliasGroup.getOrCreateGroup(groupName, tmpLoc.getWidth());
		group.addEntry(ecuidmask, new AliasGroup.Entry(addrName, addrDesc));
	}

	/**
	 * Swaps in the name last stored in Environment for this location, hashed for the location's
	 * own ECU. An unset or unregistered name returns the original. No legacy resolution or init
	 * happens here.
	 */
	public static final ECULocation getLastAlias(ECULocation loc) {
		String lastName = Environment.getLastAliasName(loc.getName());
		if (lastName == null) { return loc; }
		ECULocation newLoc = (ECULocation)locsByName.get(loc.getHashName(lastName));
		if (newLoc == null) { return loc; }
		return newLoc;
	}
	
	/**
	 * The target group must already exist; a missing group is logged and no aliases are added.
	 */
	protected static final void addAlias(int ecuidmask, String aliasName, String aliasGroupName) {
		AliasGroup group = AliasGroup.getGroupByGroupName(aliasGroupName);
		if (group == null) {
			Debug.logErr("addAlias: failed to find group named " + aliasGroupName);
			return;
		}
		int[] ecuids = ECU_IDS;
		int ecuidsLen = ecuids.length;
		for (int i = 0; i < ecuidsLen; i++) {
			if ((ecuidmask & ecuids[i]) != 0) {
				// Aliases carry the group instead of an address.
				ECULocation aliasLoc = new ECULocationAlias(ecuids[i], aliasName, group);
				addLocation(aliasLoc.getHashName(), null, ecuids[i], aliasLoc);
			}
		}
	}

	/**
	 * First asks whether locName is itself an entry of a group for this ECU. Otherwise it resolves
	 * the name, which may run init, and returns the group if the result is an alias. Returns null
	 * when neither applies.
	 */
	public static final AliasGroup getAssociatedAliasGroup(int ecuid, String locName) {
		AliasGroup grp = AliasGroup.getGroupByLocName(ecuid, locName);
		if (grp == null) {
			ECULocation loc = getLocByName(ecuid, locName);
			if (loc != null && loc.isAlias()) {
				grp = ((ECULocationAlias)loc).getAliasGroup();
			}
		}
		return grp;
	}

	/**
	 * Lists the group's real location names for this ECU first, then alias names tied to the same
	 * group, in sorted hash-name order; grp must not be null.
	 */
	public static final ArrayList getAllAssociatedLocNames(int ecuid, AliasGroup grp) {
		ArrayList options = new ArrayList();
		ArrayList grpEntries = grp.getEntryList(ecuid);
		if (grpEntries != null) {
			for (Iterator grpEntriesIterator = grpEntries.iterator(); grpEntriesIterator.hasNext(); ) {
				AliasGroup.Entry entry = (AliasGroup.Entry)grpEntriesIterator.next();
				options.add(entry.getLocName());
			}
		}
		ArrayList allECULocs = getECULocations(ecuid);
		for (Iterator allECULocsIterator = allECULocs.iterator(); allECULocsIterator.hasNext(); ) {
			ECULocation tmpLoc = (ECULocation)allECULocsIterator.next();
			if (tmpLoc instanceof ECULocationAlias) {
				ECULocationAlias tmpAliasLoc = (ECULocationAlias)tmpLoc;
				// Identity comparison: only aliases built with this exact group instance match.
				if (tmpAliasLoc.getAliasGroup() == grp) {
					options.add(tmpAliasLoc.getName());
				}
			}
		}
		return options;
	}
	
	/**
	 * Resolves chains recursively: "AVCRSensor" maps to "AVCR4BarSensor", which is not a key, so
	 * that name is returned.
	 */
	private static final String resolveOld(String name) {
		if (!oldNameMap.containsKey(name)) {
			return name;
		} else {
			name = (String)oldNameMap.get(name);
			return resolveOld(name);
		}
	}

	/**
	 * Keys are legacy names and values are current names; init fills it after all locations are
	 * registered.
	 */
	static Hashtable oldNameMap = new Hashtable();
	
	/**
	 * Holds every entry, aliases included, keyed by the ECU-specific hash name; one 2G object
	 * appears under both the V1 and the V2 key. locsByAddress holds only entries that are not
	 * aliases.
	 */
	static Hashtable locsByName = new Hashtable();
	static Hashtable locsByAddress = new Hashtable();
	/**
	 * Indexed directly by ECU id: hash-name strings while init runs, sorted ECULocation objects
	 * afterwards.
	 */
	static ArrayList[] locHashNamesByECUID;

	/**
	 * Must equal the literal group name passed to addAlias in init, since groups are found by this
	 * string.
	 */
	public static final String GRP_FiveVoltInput = "5vIn";
	
	// Locations
	public static final String LOC_AlteredHwBits1 = "AlteredHwBits1";
	
	/**
	 * Lookups match exact strings, so each value must equal the name used at registration for that
	 * ECU generation.
	 */
	public static final String LOC_AdjToolIgnDelay = "AdjToolIgnDelay";
	public static final String LOC_ToolIgnDelay = "ToolIgnDelay";
	public static final String LOC_IdleSetting = "IdleSetting";
	public static final String LOC_InjMask = "InjMask";
	public static final String LOC_InjOnTime = "InjOnTime";
	public static final String LOC_EngineState = "EngineState";
	public static final String LOC_FromAlteredHwBits1 = "FromAlteredHwBits1";
	public static final String LOC_KnockRetard = "KnockRetard";
	public static final String LOC_KnockThreshold = "KnockThreshold";
	public static final String LOC_LTFuelTrim1 = "LTFuelTrim1";
	public static final String LOC_LTFuelTrim2 = "LTFuelTrim2";
	public static final String LOC_LTFuelTrim3 = "LTFuelTrim3";
	public static final String LOC_LatestSpeed = "LatestSpeed";
	public static final String LOC_LearnedIdleOffset = "LearnedIdleOffset";
	public static final String LOC_LearnedIdleOffsetAC = "LearnedIdleOffsetAC";
	public static final String LOC_LongTermOctane = "LongTermOctane";
	public static final String LOC_MILCtl = "MILCtl";
	public static final String LOC_OpenLoopEnrichment = "OpenLoopEnrichment";
	public static final String LOC_OBDReadiness = "OBDReadiness";
	public static final String LOC_RawBaroPress = "RawBaroPress";
	public static final String LOC_RawBaroPressInput = "RawBaroPressInput";
	public static final String LOC_RawBatVolts = "RawBatVolts";
	public static final String LOC_RawCoolantTemp = "RawCoolantTemp";
	public static final String LOC_RawFrO2Volts = "RawFrO2Volts";
	public static final String LOC_RawIntakeTemp = "RawIntakeTemp";
	public static final String LOC_RawIntakeTempInput = "RawIntakeTempInput";
	public static final String LOC_RawMDPSensor = "RawMDPSensor";
	/**
	 * Legacy names are package-private; they are keys of oldNameMap and resolve to current names
	 * before lookup.
	 */
	static final String LOC_MDPSensorOLD = "MDPSensor";
	public static final String LOC_AVCR4BarSensor = "AVCR4BarSensor";
	public static final String LOC_AVCR3BarSensor = "AVCR3BarSensor";
	static final String LOC_AVCRSensorOLD = "AVCRSensor";
	public static final String LOC_GM3BarSensor = "GM3BarSensor";
	public static final String LOC_GM333kPaSensor = "GM333kPaSensor";
	public static final String LOC_GMIATSensor = "GMIATSensor";
	public static final String LOC_AEM35BarSensor = "AEM35BarSensor";
	public static final String LOC_AEM5BarSensor = "AEM5BarSensor";
	public static final String LOC_ApexELBoostSensor = "ApexELBoostSensor";
	public static final String LOC_ApexELEGTSensor = "ApexELEGTSensor";
	public static final String LOC_Greddy52mmBoost = "GreddyBoost52";
	public static final String LOC_Greddy60mmBoost = "GreddyBoost60";
	static final String LOC_GreddyBoostSensorOLD = "GreddyBoostSensor";
	public static final String LOC_FourBarSensor = "FourBarSensor";
	public static final String LOC_OldFourBarSensor = "OldFourBarSensor";
	public static final String LOC_GSensor = "GSensor";
	public static final String LOC_OffsetCoolantTemp = "OffsetCoolantTemp";
	public static final String LOC_RawKnock1 = "RawKnock1";
	public static final String LOC_RawKnock2 = "RawKnock2";
	public static final String LOC_RawKnock3 = "RawKnock3";
	public static final String LOC_RawKnock4 = "RawKnock4";
	public static final String LOC_RawKnock12 = "RawKnock12";
	public static final String LOC_RawKnock34 = "RawKnock34";
	public static final String LOC_RawMPR = "RawMPR";
	public static final String LOC_RawRrO2Volts = "RawRrO2Volts";
	public static final String LOC_RawThrotPos = "RawThrotPos";
	public static final String LOC_RuntimeMask = "RuntimeMask";
	public static final String LOC_STFuelTrim = "STFuelTrim";
	public static final String LOC_SavedHwBits1 = "SavedHwBits1";
	public static final String LOC_SelectedLTFTVal = "SelectedLTFTVal";
	public static final String LOC_TBCrctdAirVolPerRev = "TBCrctdAirVolPerRev";
	public static final String LOC_SolenoidCtl = "SolenoidCtl";
	public static final String LOC_MiscHwBits = "MiscHwBits";
	public static final String LOC_ManualOLFT = "ManualOLFT";

	public static final String LOC_AvgAirVolPerSec = "AvgAirVolPerSec";

	// WBO2 Sensors
	public static final String LOC_TechEdgeWBO2Sensor = "TechEdge-WBO2";
	/**
	 * These wideband names, like the sensor names above, are registered in init as aliases of the
	 * "5vIn" group for every ECU id.
	 */
	public static final String LOC_TechEdgeLinWBO2Sensor = "TechEdgeLin-WBO2";
	public static final String LOC_AEMWBO2Sensor = "AEM-WBO2";
	public static final String LOC_AEMWBO2GaugeSensor = "AEM-WBO2-gauge";
	public static final String LOC_AEMWBO2GaugeR1Sensor = "AEM-WBO2-gauge-r1";
	public static final String LOC_DynoJetWBO2Sensor = "DynoJet-WBO2";
	public static final String LOC_PLXWBO2Sensor = "PLX-WBO2";
	public static final String LOC_FJOWBO2Sensor = "FJO-WBO2";
	public static final String LOC_ZT2WBO2Sensor = "ZT2-WBO2";
	
	/**
	 * Older wideband names resolve through oldNameMap, e.g. "WidebandO2Sensor" becomes
	 * "TechEdge-WBO2".
	 */
	public static final String LOC_WidebandO2SensorOLD = "WidebandO2Sensor";
	public static final String LOC_AEMWidebandO2SensorOLD = "AEMWidebandO2Sensor";
	public static final String LOC_PLXWidebandO2SensorOLD = "PLXWidebandO2Sensor";
	public static final String LOC_FJOWidebandO2SensorOLD = "FJOWidebandO2Sensor";
	
	// More sensors
	public static final String LOC_MPX5700ASensor = "MPX5700ASensor";
	public static final String LOC_AMtr2246FuelPress = "AMtr2246FuelPress";
	public static final String LOC_AMtr2246OilPress = "AMtr2246OilPress";

	/**
	 * SDFactor and the X, Y and Z variants are registered for V2 and 1G only, so a V1 lookup takes
	 * the fallback; AvgAirVolPerRev exists for all three.
	 */
	public static final String LOC_SDFactor = "SDFactor";
	public static final String LOC_AvgAirVolPerRev = "AvgAirVolPerRev";
	public static final String LOC_AvgAirVolPerRevX = "AvgAirVolPerRevX";
	public static final String LOC_AvgAirVolPerRevY = "AvgAirVolPerRevY";
	public static final String LOC_AvgAirVolPerRevZ = "AvgAirVolPerRevZ";
	
	// Lambda
	public static final String LOC_Lambda = "RawLambda";
	
	// 1g
	public static final String LOC_RawEGRTemp = "RawEGRTemp";
	/**
	 * Like RawEGRTemp, this is registered only for ECU_93_V1_ID.
	 */
	public static final String LOC_LikeSavedHwBits1 = "LikeSavedHwBits1";
	
	static {
		// Slots start null; addLocation creates a list on first use, and init skips slots that are
		// still null.
		locHashNamesByECUID = new ArrayList[256];
		for (int i = 0; i < locHashNamesByECUID.length; i++) {
			locHashNamesByECUID[i] = null;
		}
	}

}

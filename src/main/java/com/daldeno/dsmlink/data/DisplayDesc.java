/*
 * Describes how each displayable engine value is shown (name, units, clamped range, decimal places
 * and color) and keeps a static per-ECU registry of these descriptors. The static initializer
 * registers computed values through addDesc. That offers each descriptor to every ECU id matching
 * a bit mask whose calc routine's required locations ECUMap accepts. It then adds a raw descriptor
 * for every ECU location name still unused, and finally builds each ECU's name-sorted array.
 * Callers look descriptors up by ECU id, either by name or through that array, and
 * getValidDisplayDescs returns flags in the array's order. Units, range and precision come from
 * the calc routine when it sets them, else from the constructor values.
 */
package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.data.calcroutines.AEM35BarCalc;
import com.daldeno.dsmlink.data.calcroutines.AEM5BarCalc;
import com.daldeno.dsmlink.data.calcroutines.AEMWidebandCalc;
import com.daldeno.dsmlink.data.calcroutines.AEMWidebandGaugeCalc;
import com.daldeno.dsmlink.data.calcroutines.AEMWidebandGaugeRev1Calc;
import com.daldeno.dsmlink.data.calcroutines.AVCR3BarCalc;
import com.daldeno.dsmlink.data.calcroutines.AVCR4BarCalc;
import com.daldeno.dsmlink.data.calcroutines.AirFuelRatioCalc;
import com.daldeno.dsmlink.data.calcroutines.AirflowCalc;
import com.daldeno.dsmlink.data.calcroutines.AirflowPerRevCalc;
import com.daldeno.dsmlink.data.calcroutines.ApexELBoostCalc;
import com.daldeno.dsmlink.data.calcroutines.ApexELEGTCalc;
import com.daldeno.dsmlink.data.calcroutines.AutoMeter2246PressureCalc;
import com.daldeno.dsmlink.data.calcroutines.BaroCalc;
import com.daldeno.dsmlink.data.calcroutines.BaseHzCalc;
import com.daldeno.dsmlink.data.calcroutines.BatVoltsCalc;
import com.daldeno.dsmlink.data.calcroutines.BitCalc;
import com.daldeno.dsmlink.data.calcroutines.BoostEstCalc;
import com.daldeno.dsmlink.data.calcroutines.CompandedKnockLCalc;
import com.daldeno.dsmlink.data.calcroutines.CoolantTempCalc;
import com.daldeno.dsmlink.data.calcroutines.DutyCycleCalc;
import com.daldeno.dsmlink.data.calcroutines.DynoJetWBCalc;
import com.daldeno.dsmlink.data.calcroutines.FJOWidebandCalc;
import com.daldeno.dsmlink.data.calcroutines.FourBarCalc;
import com.daldeno.dsmlink.data.calcroutines.FrontO2Calc;
import com.daldeno.dsmlink.data.calcroutines.GM33BarCalc;
import com.daldeno.dsmlink.data.calcroutines.GM3BarCalc;
import com.daldeno.dsmlink.data.calcroutines.GMIATCalc;
import com.daldeno.dsmlink.data.calcroutines.GasMileageCalc;
import com.daldeno.dsmlink.data.calcroutines.Greddy52mmBoostCalc;
import com.daldeno.dsmlink.data.calcroutines.Greddy60mmBoostCalc;
import com.daldeno.dsmlink.data.calcroutines.HorsepowerCalc;
import com.daldeno.dsmlink.data.calcroutines.InjCalc;
import com.daldeno.dsmlink.data.calcroutines.IntakeTempCalc;
import com.daldeno.dsmlink.data.calcroutines.KnockRetardCalc;
import com.daldeno.dsmlink.data.calcroutines.LTFTCalc;
import com.daldeno.dsmlink.data.calcroutines.LambdaCalc;
import com.daldeno.dsmlink.data.calcroutines.ListRawCalc;
import com.daldeno.dsmlink.data.calcroutines.MDPCalc;
import com.daldeno.dsmlink.data.calcroutines.OLFTCalc;
import com.daldeno.dsmlink.data.calcroutines.OffsetCoolantTempCalc;
import com.daldeno.dsmlink.data.calcroutines.PLXWidebandCalc;
import com.daldeno.dsmlink.data.calcroutines.RPMCalc;
import com.daldeno.dsmlink.data.calcroutines.RawCalc;
import com.daldeno.dsmlink.data.calcroutines.RearO2Calc;
import com.daldeno.dsmlink.data.calcroutines.STFTCalc;
import com.daldeno.dsmlink.data.calcroutines.StockOLFTCalc;
import com.daldeno.dsmlink.data.calcroutines.TPSVoltsCalc;
import com.daldeno.dsmlink.data.calcroutines.TechEdgeLinWBCalc;
import com.daldeno.dsmlink.data.calcroutines.TechEdgeWidebandCalc;
import com.daldeno.dsmlink.data.calcroutines.ThrotPosCalc;
import com.daldeno.dsmlink.data.calcroutines.TimingAdvCalc;
import com.daldeno.dsmlink.data.calcroutines.TorqueCalc;
import com.daldeno.dsmlink.data.calcroutines.UserOLFTCalc;
import com.daldeno.dsmlink.data.calcroutines.VehicleSpeedCalc;
import com.daldeno.dsmlink.data.calcroutines.ZeitronixZT2WBCalc;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One instance can sit in several ECU tables at once, since addSupportedDesc stores the same
 * object for every matching ECU; state such as the enabled flag is therefore shared by all of
 * them.
 */
public class DisplayDesc {

	private String name;
	/**
	 * Stays null when CalcProps has no color name for this descriptor's name.
	 */
	private Color preferredColor;
	/**
	 * units, min, max and prec are fallbacks; the getters prefer values the calc routine reports.
	 */
	private String units;
	private float min;
	private float max;
	private int prec;
	private CalcRoutine calcRoutine;

	/**
	 * The preferred color is looked up by descriptor name once, here; the calc routine reference
	 * is stored as given, so anyone else holding that routine shares its state.
	 */
	public DisplayDesc(String _name, String _units, float _min, float _max, int _prec, CalcRoutine calcInstance) {
		name = _name;
		units = _units;
		min = _min;
		max = _max;
		prec = _prec;

		String colorName = CalcProps.getPreferredColor(_name);
		if (colorName != null)
			preferredColor = Environment.lookupColor(colorName);

		calcRoutine = calcInstance;
	}

	/**
	 * Copies every display setting, including the raw flag, and clones the calc routine so the
	 * copy keeps separate calculation state. The enabled flag is not copied, so a copy starts
	 * enabled. If cloning throws, the error is printed and calcRoutine is left null.
	 */
	public DisplayDesc(DisplayDesc desc) {
		name = desc.name;
		units = desc.units;
		min = desc.min;
		max = desc.max;
		prec = desc.prec;
		preferredColor = desc.preferredColor;
		bRaw = desc.bRaw;

		try {
			calcRoutine = (CalcRoutine)desc.calcRoutine.clone();
		} catch (Throwable e) {
			System.err.println("Internal Error: Secondary calcRoutine instantiation failed: " + e);
		}
	}
	
	/**
	 * Orders by name with String.compareTo, the same ordering used for the sorted per-ECU arrays;
	 * an argument that is not a DisplayDesc throws ClassCastException from the cast.
	 */
	public int compareTo(Object obj) {
		return name.compareTo(((DisplayDesc)obj).getName());
	}
	
	/**
	 * Two descriptors are equal when they are the same object or share a name; a null argument
	 * throws NullPointerException and a non-DisplayDesc argument throws ClassCastException.
	 */
	public boolean equals(Object obj) {
		return obj == this || ((DisplayDesc)obj).getName().equals(name);
	}

	/**
	 * Clamps to the effective range before formatting, so out-of-range readings show as the
	 * nearest limit: for RPM (0 to 10000, 0 decimals) with no override from its calc routine,
	 * 12500 is formatted as 10000.
	 */
	public String getDisplayString(float value) {
		if (value < getMin())
			value = getMin();
		else if (value > getMax())
			value = getMax();

		return Formatter.format(value, getPrec());
	}

	public String getName() {
		return name;
	}

	public Color getPreferredColor() {
		return preferredColor;
	}
	
	/**
	 * A null from the calc routine means no override, so the unit string given at construction is
	 * used.
	 */
	public String getUnits() {
		if (calcRoutine.getUnits() != null)
			return calcRoutine.getUnits();
		else
			return units;
	}

	/**
	 * Integer.MIN_VALUE from the calc routine marks no override; any other value replaces the
	 * constructed minimum, e.g. a routine reporting -20 would turn Timing's -10 floor into -20.
	 */
	public float getMin() {
		if (calcRoutine.getPreferredMin() != Integer.MIN_VALUE)
			return calcRoutine.getPreferredMin();
		else
			return min;
	}

	/**
	 * Integer.MAX_VALUE from the calc routine marks no override for the maximum.
	 */
	public float getMax() {
		if (calcRoutine.getPreferredMax() != Integer.MAX_VALUE)
			return calcRoutine.getPreferredMax();
		else
			return max;
	}
	
	public boolean hasPropertyEditPanels() {
		return calcRoutine.hasPropertyEditPanels();
	}
	
	public ArrayList getPropertyEditPanels() {
		return calcRoutine.getPropertyEditPanels();
	}

	/**
	 * -1 means the calc routine has no preferred precision, so the constructed decimal count is
	 * used; a routine returning 3 would make getDisplayString show three places.
	 */
	public int getPrec() {
		if (calcRoutine.getPreferredPrec() != -1)
			return calcRoutine.getPreferredPrec();
		else
			return prec;
	}
	
	public CalcRoutine getCalcRoutine() {
		return calcRoutine;
	}

	/**
	 * Registration in addSupportedDesc treats a null result as the descriptor not applying to that
	 * ECU.
	 */
	public String[] getReqLocs(int ecuid) {
			return calcRoutine.getReqLocs(ecuid);
	}
	
	/**
	 * Held per instance, and because one instance can be shared across ECU tables, disabling it
	 * affects every ECU that holds it.
	 */
	private boolean enabled = true;
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean val) {
		enabled = val;
	}

	/**
	 * Set only by the raw-location pass of the static initializer, and carried over by the copy
	 * constructor.
	 */
	private boolean bRaw = false;
	public boolean isRaw() {
		return bRaw;
	}
	
	/**
	 * True when the TOC contains every location the calc routine needs for the TOC's own ECU id,
	 * checked by indexOf; a routine that needs no locations always passes.
	 */
	public final boolean canCalculate(TOC toc) {
		String[] locs = calcRoutine.getReqLocs(toc.getECUID());
		for (int j = 0; j < locs.length; j++) 
			if (toc.indexOf(locs[j]) == -1)
				return false;
		return true;
	}
	
	/**
	 * For ids in ECUMap.ECU_IDS this is never null, since an ECU with no descriptors gets an empty
	 * array; other ids in 0..255 return null, and ids outside that range throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static DisplayDesc[] getDisplayDescs(int ecuid) {
		return _displayDescs[ecuid];
	}

	/**
	 * Result index i tells whether entry i of getDisplayDescs for the TOC's ECU can be calculated
	 * from that TOC.
	 */
	public static synchronized boolean[] getValidDisplayDescs(TOC newToc) {
		// This local shadows the static array field of the same name and holds only the one ECU's
		// row.
		DisplayDesc[] _displayDescs = getDisplayDescs(newToc.getECUID());
		boolean[] ret = new boolean[_displayDescs.length];

		for (int i = 0; i < _displayDescs.length; i++) {
			DisplayDesc desc = _displayDescs[i];
			ret[i] = desc.canCalculate(newToc);
		}
		return ret;
	}

	/**
	 * Exact, case-sensitive Hashtable lookup; unknown names give null. For an id whose table was
	 * never created the get call throws NullPointerException, which is why the initializer creates
	 * a table before looking up.
	 */
	public static DisplayDesc getDisplayDescByName(int ecuid, String name) {
		return (DisplayDesc)_displayDescsByName[ecuid].get(name);
	}

	/**
	 * Both tables are indexed directly by ECU id, so ids must fit 0..255. These initializers must
	 * stay above the static block, because static initializers run in text order and the block's
	 * addDesc calls write into these arrays.
	 */
	private static Hashtable[] _displayDescsByName = new Hashtable[256];
	private static DisplayDesc[][] _displayDescs = new DisplayDesc[256][];

	// initialize
	static {
		// Marks every id as having no table yet; addDesc(int, DisplayDesc) creates a table on
		// first use.
		for (int i = 0; i < 256; i++) {
			_displayDescsByName[i] = null;
			_displayDescs[i] = null;
		}

		// Each call builds one descriptor and offers it to all ECU ids; it lands only in tables of
		// ECUs where ECUMap accepts its calc routine's required location names.
		addDesc("RPM", "rpm", 0, 10000, 0, new RPMCalc());
		addDesc("InjOn", "ms", 0, 20, 2, new InjCalc());
		addDesc("InjDuty", "%", 0, 200, 1, new DutyCycleCalc());
		addDesc("Timing", "deg", -10, 50, 1, new TimingAdvCalc());
		addDesc("AirFlow", "g/s", 0, 400, 1, new AirflowCalc());
		addDesc("MAFRaw", "hz", -300, 4000, 1, new BaseHzCalc("AvgAirVolPerRevX"));
		addDesc("MAFComp", "hz", -300, 4000, 1, new BaseHzCalc("AvgAirVolPerRevY"));	
		addDesc("MAFSD", "hz", -300, 4000, 1, new BaseHzCalc("AvgAirVolPerRevZ"));
		addDesc("MAF", "hz", -300, 4000, 1, new BaseHzCalc("AvgAirVolPerRev"));
		addDesc("HP", "hp", 0, 700, 1, new HorsepowerCalc());
		addDesc("Torque", "ft-lb", 0, 700, 1, new TorqueCalc());
		addDesc("FrontO2", "v", 0, 1.1f, 2, new FrontO2Calc());
		addDesc("RearO2", "v", 0, 1.1f, 2, new RearO2Calc());
		addDesc("IntTemp", "F", -40, 420, 0, new IntakeTempCalc());
		addDesc("CoolTmp", "F", -40, 420, 0, new CoolantTempCalc());
		addDesc("OffsetCoolTmp", "F", -40, 420, 0, new OffsetCoolantTempCalc());
		addDesc("Speed", "mph", 0, 200, 1, new VehicleSpeedCalc());
		addDesc("Baro", "in/Hg", 20, 32.5f, 2, new BaroCalc());
		addDesc("Battery", "v", 0, 18, 2, new BatVoltsCalc());
		addDesc("Knock", "deg", 0, 15, 1, new KnockRetardCalc());
		// Names registered twice, like IdleSw, get one variant per generation mask, each reading a
		// different location; if an id matched both masks, the later call would replace the
		// earlier and print a warning.
		addDesc("IdleSw", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x80));
		addDesc("IdleSw", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "AlteredHwBits1", 0x80));
		addDesc("KeyStart", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x40, true));
		addDesc("KeyStart", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "AlteredHwBits1", 0x40, true));
		addDesc("KeyOn", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x02, true));	
		addDesc("KeyOn", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "LikeSavedHwBits1", 0x02, true));	
		addDesc("A/T D", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x20, true));
		addDesc("A/T D", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "LikeSavedHwBits1", 0x20, true));
		// The mask is two ECU ids ORed together, so only ECUs sharing a bit with either are
		// offered this descriptor.
		addDesc("CltchSw", "-", -1, 2, 0, new BitCalc(ECUMap.ECU_95_V2_ID | ECUMap.ECU_93_V1_ID, "RuntimeMask", 0x04, true));
		addDesc("A/C comp", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x10, true));
		addDesc("A/C comp", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "AlteredHwBits1", 0x10, true));
		addDesc("P/S load", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SavedHwBits1", 0x08));
		addDesc("P/S load", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "FromAlteredHwBits1", 0x08));
		addDesc("OpenLoop", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "EngineState", 0x80, true));	
		addDesc("OpenLoop", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "EngineState", 0x80, true));
		addDesc("Inj1Enabled", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_ECU_IDS, "InjMask", 0x01));
		addDesc("Inj2Enabled", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_ECU_IDS, "InjMask", 0x08));
		addDesc("Inj3Enabled", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_ECU_IDS, "InjMask", 0x02));
		addDesc("Inj4Enabled", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_ECU_IDS, "InjMask", 0x04));
		addDesc("OBDCatRdy", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "OBDReadiness", 0x01, true));	
		addDesc("OBDO2Rdy", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "OBDReadiness", 0x20, true));	
		addDesc("OBDO2HtrRdy", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "OBDReadiness", 0x40, true));	
		addDesc("OBDEGRRdy", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "OBDReadiness", 0x80, true));		
		addDesc("SelectedLTFT", "%", -40, 40, 1, new LTFTCalc("SelectedLTFTVal"));
		addDesc("LTFT Lo", "%", -40, 40, 1, new LTFTCalc("LTFuelTrim1"));
		addDesc("LTFT Mid", "%", -40, 40, 1, new LTFTCalc("LTFuelTrim2"));
		// This one uses the 1G mask alone, so it is only offered to ECU ids sharing that bit.
		addDesc(ECUMap.ALL_1G_ECU_IDS, "LTFT Hi", "%", -40, 40, 1, new LTFTCalc("LTFuelTrim3"));
		addDesc("STFT", "%", -40, 40, 1, new STFTCalc());
		addDesc("OLFT", "%", -70, 70, 1, new OLFTCalc());
		addDesc("StockOLFT", "%", -70, 70, 1, new StockOLFTCalc());
		addDesc("UserOLFT", "%", -70, 70, 1, new UserOLFTCalc());
		addDesc("AirFlowPerRev", "g/rev", 0, 5, 2, new AirflowPerRevCalc());
		addDesc("FuelPresSol", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SolenoidCtl", 0x10, true));		
		addDesc("FuelPresSol", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "MiscHwBits", 0x10, true));
		addDesc("WGSolenoid", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SolenoidCtl", 0x20, true));		
		addDesc("WGSolenoid", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "MiscHwBits", 0x20, true));
		addDesc("EGRSolenoid", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "MiscHwBits", 0x04, true));
		addDesc("FuelPmpRly", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "SolenoidCtl", 0x80, true));		
		addDesc("FuelPmpRly", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "SolenoidCtl", 0x10, true));		
		addDesc("O2Htr2", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "MILCtl", 0x01));
		addDesc("O2Htr1", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "MILCtl", 0x02));
		addDesc("ACClutch", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "MILCtl", 0x04));
		addDesc("ACClutch", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "SolenoidCtl", 0x20, true));
		addDesc("RadiatorFan", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "MILCtl", 0x08));					
		addDesc("MIL", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_2G_ECU_IDS, "MILCtl", 0x10, true));
		addDesc("MIL", "-", -1, 2, 0, new BitCalc(ECUMap.ALL_1G_ECU_IDS, "MILCtl", 0x08, true));					
		addDesc("ThrotPos", "%", 0, 100, 0, new ThrotPosCalc());
		addDesc("TPSvolts", "v", 0, 5, 2, new TPSVoltsCalc());
		addDesc("Mileage", "mpg", 0, 40, 0, new GasMileageCalc());
		addDesc("MDPSensor", "inHg", 0, 40, 0, new MDPCalc());
		addDesc("AVCR4Bar", "psi", -14.7f, 40, 1, new AVCR4BarCalc());
		addDesc("AVCR3Bar", "psi", -14.7f, 40, 1, new AVCR3BarCalc());		
		addDesc("FourBar", "-inHg/+psi", -30, 40, 1, new FourBarCalc());
		addDesc("GM3Bar", "-inHg/+psi", -30, 40, 1, new GM3BarCalc());
		addDesc("GM33Bar", "-inHg/+psi", -30, 40, 1, new GM33BarCalc());
		addDesc("GMIAT", "F", -40, 420, 0, new GMIATCalc());
		addDesc("AEM35Bar", "-inHg/+psi", -30, 40, 1, new AEM35BarCalc());
		addDesc("AEM5Bar", "-inHg/+psi", -30, 40, 1, new AEM5BarCalc());
		addDesc("ApexELBoost", "-inHg/+psi", -30, 40, 1, new ApexELBoostCalc());
		addDesc("ApexELEGT", "C", 235, 1300, 0, new ApexELEGTCalc());
		addDesc("GreddyBoost60", "-inHg/+psi", -30, 40, 1, new Greddy60mmBoostCalc());
		addDesc("GreddyBoost52", "-inHg/+psi", -30, 40, 1, new Greddy52mmBoostCalc());
		addDesc("BoostEst", "-inHg/+psi", -30, 40, 1, new BoostEstCalc());
		addDesc("RawKnock1", "-", 0, 255, 0, new CompandedKnockLCalc("RawKnock1"));
		addDesc("RawKnock2", "-", 0, 255, 0, new CompandedKnockLCalc("RawKnock2"));
		addDesc("RawKnock3", "-", 0, 255, 0, new CompandedKnockLCalc("RawKnock3"));
		addDesc("RawKnock4", "-", 0, 255, 0, new CompandedKnockLCalc("RawKnock4"));
		addDesc("ISCPosition", "-", 0, 255, 0, new ListRawCalc("IdleSetting"));
		// The 2G and 1G variants differ in their mask and in the last ListRawCalc argument.
		addDesc("LrndIdleAdj", "-", 0, 255, 0, new ListRawCalc(ECUMap.ALL_2G_ECU_IDS, "LearnedIdleOffset", 1));
		addDesc("LrndIdleAdj", "-", 0, 255, 0, new ListRawCalc(ECUMap.ALL_1G_ECU_IDS, "LearnedIdleOffset", 256));
		addDesc("LrndIdleAdjAC", "-", 0, 255, 0, new ListRawCalc(ECUMap.ALL_2G_ECU_IDS, "LearnedIdleOffsetAC", 1));
		addDesc("LrndIdleAdjAC", "-", 0, 255, 0, new ListRawCalc(ECUMap.ALL_1G_ECU_IDS, "LearnedIdleOffsetAC", 256));
		addDesc("Octane", "-", 0, 255, 0, new ListRawCalc("LongTermOctane"));
		addDesc("TechEdgeWB", ":1", 9, 18, 1, new TechEdgeWidebandCalc());
		addDesc("TEWBLin", ":1", 9, 18, 1, new TechEdgeLinWBCalc());
		addDesc("AEMWB", ":1", 9, 18, 1, new AEMWidebandCalc());
		addDesc("AEMWBgauge", ":1", 9, 18, 1, new AEMWidebandGaugeCalc());
		addDesc("AEMWBgaugeR1", ":1", 9, 18, 1, new AEMWidebandGaugeRev1Calc());
		addDesc("DynoJetWB", ":1", 9, 18, 1, new DynoJetWBCalc());
		addDesc("FJOWB", ":1", 9, 18, 1, new FJOWidebandCalc());
		addDesc("PLXWB", ":1", 9, 18, 1, new PLXWidebandCalc());
		addDesc("ZT2WB", ":1", 9, 18, 1, new ZeitronixZT2WBCalc());
		addDesc("A/F Ratio", ": 1", 9, 18, 2, new AirFuelRatioCalc());
		addDesc("AMtrFuelPress", "psi", 0, 100, 1, new AutoMeter2246PressureCalc("AMtr2246FuelPress"));
		addDesc("AMtrOilPress", "psi", 0, 100, 1, new AutoMeter2246PressureCalc("AMtr2246OilPress"));
		addDesc("Lambda", "-", 0, 2, 2, new LambdaCalc());

		// Now handle raw values
		int i, j;
		// Maps a location name to the one raw descriptor created for it, so ECUs sharing a
		// location name also share one DisplayDesc and one RawCalc.
		Hashtable tmpRawLocsByName = new Hashtable();
		for (i = 0; i < ECUMap.ECU_IDS.length; i++) {
			int ecuid = ECUMap.ECU_IDS[i];
			ArrayList locsArray = ECUMap.getECULocations(ecuid);
			if (locsArray != null) {
				int cnt = locsArray.size();
				for (j = 0; j < cnt; j++) {
					ECULocation loc = (ECULocation)locsArray.get(j);
					String locName = loc.getName();
					// The table must exist before the lookup below, which would otherwise
					// dereference null.
					if (_displayDescsByName[ecuid] == null)
						_displayDescsByName[ecuid] = new Hashtable();
					// Computed descriptors keep priority: a location becomes a raw descriptor only
					// when no descriptor of that name is already registered for this ECU.
					if (getDisplayDescByName(ecuid, locName) == null) {
						DisplayDesc desc = (DisplayDesc)tmpRawLocsByName.get(locName);
						RawCalc calc = null;
						if (desc != null) {
							calc = (RawCalc)desc.getCalcRoutine();
						} else {
							calc = new RawCalc(locName);
							// The range depends on the location's byte width: width 2 gives 0 to
							// 0xffff (65535), any other width 0 to 0xff (255). The first ECU to
							// use the name fixes this range for every ECU that reuses the
							// descriptor.
							desc = new DisplayDesc(locName, "raw", 0, (loc.getWidth() == 2 ? 0xffff : 0xff), 0, calc);
							tmpRawLocsByName.put(locName, desc);
						}
						addDesc(ecuid, desc);
						// Runs for every ECU that reuses the descriptor, not only the one that
						// created it, so the shared RawCalc collects all of their ids.
						calc.addECUID(ecuid);
						desc.bRaw = true;
					}
				}
			}
		}

		// Only needed while building; the descriptors stay reachable through the per-ECU tables.
		tmpRawLocsByName.clear();

		// Now create the "array" versions of the descriptors
		for (i = 0; i < ECUMap.ECU_IDS.length; i++) {
			int ecuid = ECUMap.ECU_IDS[i];
			// ECUs that received no descriptors get an empty table and an empty array, so lookups
			// for known ids never meet null.
			if (_displayDescsByName[ecuid] == null) {
				_displayDescsByName[ecuid] = new Hashtable();
				_displayDescs[ecuid] = new DisplayDesc[0];
			} else {
				// Keys are sorted in String's natural, case-sensitive order, so "A/C comp" comes
				// before "AEM35Bar" because '/' precedes 'E'; getValidDisplayDescs results line up
				// with these array positions.
				int size = _displayDescsByName[ecuid].size();
				String[] names = new String[size];
				Enumeration keys = _displayDescsByName[ecuid].keys();
				for (int namesInd = 0; keys.hasMoreElements(); )
					names[namesInd++] = (String)keys.nextElement();
				Arrays.sort(names);
				_displayDescs[ecuid] = new DisplayDesc[size];
				for (j = 0; j < size; j++)
					_displayDescs[ecuid][j] = (DisplayDesc)_displayDescsByName[ecuid].get(names[j]);
			}
		}
	}
	
	/**
	 * False both for unknown names and for computed descriptors.
	 */
	public static boolean isRawDesc(int ecuid, String name) {
		DisplayDesc desc = getDisplayDescByName(ecuid, name);
		if (desc == null)
			return false;
		else
			return desc.isRaw();
	}

	/**
	 * Uses ALL_ECU_IDS. Each matching ECU still has to pass the location check in
	 * addSupportedDesc.
	 */
	static void addDesc(String name, String units, float min, float max, int prec, CalcRoutine calcInstance) {
		DisplayDesc desc = new DisplayDesc(name, units, min, max, prec, calcInstance);
		addSupportedDesc(ECUMap.ALL_ECU_IDS, desc);
	}

	/**
	 * The int is passed on as a mask, so any ECU id sharing a bit with it can receive the
	 * descriptor.
	 */
	static void addDesc(int ecuid, String name, String units, float min, float max, int prec, CalcRoutine calcInstance) {
		DisplayDesc desc = new DisplayDesc(name, units, min, max, prec, calcInstance);
		addSupportedDesc(ecuid, desc);
	}

	/**
	 * The mask is ANDed with each known ECU id, and any shared bit counts as a match. With
	 * ALL_ECU_IDS every known id matches. The descriptor is added for an ECU only
	 * when its calc routine returns required locations for that ECU and ECUMap accepts those
	 * names.
	 */
	static void addSupportedDesc(int ecuidMask, DisplayDesc desc) {
		for (int i = 0; i < ECUMap.ECU_IDS.length; i++) {
			int ecuid = ECUMap.ECU_IDS[i];
			if ((ecuid & ecuidMask) != 0) {
				String[] reqLocs = desc.getReqLocs(ecuid);
				if (reqLocs != null && ECUMap.validNames(ecuid, reqLocs))
					addDesc(ecuid, desc);
			}
		}
	}

	/**
	 * Uses ecuid as a direct index, unlike the mask overloads. Hashtable.put returns the previous
	 * entry, so a non-null result means a same-named descriptor was replaced; the new one is kept
	 * and a warning is printed.
	 */
	static void addDesc(int ecuid, DisplayDesc desc) {
		if (_displayDescsByName[ecuid] == null)
			_displayDescsByName[ecuid] = new Hashtable();
		if (_displayDescsByName[ecuid].put(desc.getName(), desc) != null)
			System.err.println("Replaced duplicate DisplayDesc: " + desc.getName());
	}
}

package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import gnu.io.CommDriver;
import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;

/**
 * The environment storing the active properties.
 *
 */
public class Environment
{
	//properties
	protected static PersistedCaseProps appProps;

	/**
	 * Sort the keys of the properties and dump the name and value pairs
	 * for those keys to the debug log.
	 * @param headerText the text to display about what the props are.
	 * @param props the properties to dump
	 */
	private static void dumpPropsDebug(String headerText, Properties props) 
	{
		Debug.logLine("**************************************");
		Debug.logLine("** " + headerText);
		Debug.logLine("**************************************");
		// Keys are copied out and sorted so the dump lists them alphabetically rather than in hash
		// order. Every key and value is cast to String.
		Enumeration enumeration = props.keys();
		ArrayList keyList = new ArrayList();
		while(enumeration.hasMoreElements())
		{
			String key = (String)enumeration.nextElement();
			keyList.add(key);
		}
		Collections.sort(keyList);
		Iterator itr = keyList.iterator();
		while(itr.hasNext())
		{
			String key = (String)itr.next();
			String value = (String)props.get(key);
			Debug.logLine("  " + key + " = " + value);
		}
	}

	/**
	 * Load the environment's properties from the dsmlink.prefs
	 * file in the current directory of the application
	 * @throws IOException if an error occurs while reading
	 * the properties file.
	 */
	public static void loadProps() throws IOException
	{
		// Must run before any other accessor here, since every getter reads appProps and fails
		// while it is still null. The prefs path is relative, so it resolves against the process
		// working directory.
		appProps = new PersistedCaseProps("./dsmlink.prefs");
			if (Debug.doDebug(Debug.DBG_PREFS_MASK))
			{
				dumpPropsDebug("System", System.getProperties());
				dumpPropsDebug("dsmlink.prefs", appProps);
			}
		// The ECU is created only after the prefs are loaded, and getECU returns null until this
		// runs.
		ecu = new ECU();
	}

	/**
	 * Get the application properties
	 */
	public static PersistedCaseProps getAppProps()
	{
		return appProps;
	}

	public static boolean rtfmOn()
	{
		return getBooleanProp("rtfmOn", RTFM_ON_DEFAULT);
	}
	public final static boolean RTFM_ON_DEFAULT = true;

	/**
	 * The RGB value for the background of the application,
	 * stored in integer format.
	 */
	public static int getBackgroundRGB()
	{
		return getIntProp("backgroundRGB", BACKGROUND_RGB_DEFAULT);
	}
	public final static int BACKGROUND_RGB_DEFAULT = 0;

	public static int getPenWidth()
	{
		return getIntProp("penWidth", PEN_WIDTH_DEFAULT);
	}
	public final static int PEN_WIDTH_DEFAULT = 1;

	/**
	 * The number of legend columns to display on the graphs.
	 */
	public static int getLegendCols()
	{
		return getIntProp("legendCols", LEGEND_COLS_DEFAULT);
	}
	public final static int LEGEND_COLS_DEFAULT = 3;

	public static int getLegendFontSize()
	{
		return getIntProp("legendFontSize", LEGEND_FONTSIZE_DEFAULT);
	}
	public final static int LEGEND_FONTSIZE_DEFAULT = 12;

	public static boolean doCheckBoxes()
	{
		return getBooleanProp("doCheckBoxes", DO_CHECKBOXES_DEFAULT);
	}
	public final static boolean DO_CHECKBOXES_DEFAULT = true;

	/**
	 * The configured debug level.
	 * @return the configured level.
	 */
	public static int getDebug()
	{
		return getIntProp("debug", DEBUG_DEFAULT);
	}
	public final static int DEBUG_DEFAULT = 0;

	/**
	 * The format for dates on capture files, as used by
	 * java.text.SimpleDateFormat.
	 */
	public static String getCaptureFilenameDateFormat()
	{
		return appProps.getProperty("captureFilenameDateFormat", CAPTURE_FILENAME_DATE_FORMAT_DEFAULT);
	}
	public final static String CAPTURE_FILENAME_DATE_FORMAT_DEFAULT = "MMddyyyy";

	/**
	 * Is the mouse scroll functionality turned on?
	 */
	public static boolean getMouseScroll()
	{
		return getBooleanProp("mouseScroll", MOUSESCROLL_DEFAULT);
	}
	public final static boolean MOUSESCROLL_DEFAULT = false;

	public static void setMouseScroll(boolean value)
	{
		setBooleanProp("mouseScroll", value);
	}

	/**
	 * The last connected serial num that was used when connecting to the ECU.
	 * This is used as a default value when prompting for the serial num in the
	 * future.
	 * @return the last connected serial num that was used when connecting
	 */
	public static int getLastConnectedSerialNum()
	{
		return getIntProp("lastConnectedSerialNum", LAST_CONNECTED_SERIAL_NUM_DEFAULT);
	}

	public final static int LAST_CONNECTED_SERIAL_NUM_DEFAULT = 0;

	public static void setLastConnectedSerialNum(int num)
	{
		appProps.put("lastConnectedSerialNum", Integer.toString(num));
	}

    /**
     * Is the selectedECUID prop in the dsmlink.prefs file?
     * The main use of this method is to determine if there's a property
     * in the prefs file so that the getSelectedECUID has justification.
     *
     * @return true if there is an element
     */
    public static boolean hasSelectedECUID() {
        // True whenever the key is present, whether or not its value parses. Without it,
        // getSelectedECUID returns SELECTEDECUID_DEFAULT.
        return (appProps.get("selectedECUID") != null);
    }

    /**
     * The ECUID that should be used.
     * @return the currently configured ECUID.
     */
    public static int getSelectedECUID()
    {
        return getIntProp("selectedECUID", SELECTEDECUID_DEFAULT);
    }
    public final static int SELECTEDECUID_DEFAULT = ECUMap.ALL_2G_ECU_IDS;

    public static void setSelectedECUID(int value)
    {
        appProps.put("selectedECUID", Integer.toString(value));
    }

    public static boolean displayEstimatedValues()
    {
        return getBooleanProp(	"displayEstimatedValues", DISPLAYESTIMATEDVALUES_DEFAULT);
    }
    public final static boolean DISPLAYESTIMATEDVALUES_DEFAULT = false;

    public static void setDisplayEstimatedValues(boolean value)
    {
        setBooleanProp("displayEstimatedValues", value);
    }

    /**
     * The last directory that was used for an ECU file load.
     *
     * @return the last ECU Load Directory accessed, if any.
     */
    public static String getLastECUDirectory()
    {
        // Falls back through getLastLoadDirectory, so reading this can also migrate the old
        // lastDirectory key.
        return appProps.getProperty("lastECUDirectory", getLastLoadDirectory());
    }

    public static void setLastECUDirectory(String dir)
    {
        // A null directory is ignored, so the previous value stays stored.
        if (dir != null)
        {
            appProps.put("lastECUDirectory",dir);
        }
    }

    /**
     * The last directory that was used for an export
     *
     * @return the last Export Directory accessed, if any.
     */
    public static String getLastExportDirectory()
    {
        return appProps.getProperty("lastExportDirectory", getLastLoadDirectory());
    }

    public static void setLastExportDirectory(String dir)
    {
        if (dir != null)
        {
            appProps.put("lastExportDirectory",dir);
        }
    }

	/**
	 * The last directory that was used for a load
	 *
	 * @return the last Load Directory accessed, if any.
	 */
	public static String getLastLoadDirectory()
	{
		// read in deprecated directory value if available
		String currentDir = appProps.getProperty("lastDirectory");
		// When the old lastDirectory key exists, it is removed and its value is copied to
		// lastLoadDirectory, overwriting any value there. This getter can therefore change
		// appProps. Without the old key, the fallback is user.dir, or "." when that is missing or
		// blank.
		if (currentDir == null)
		{
			// no such luck so read system directory
			currentDir = System.getProperty("user.dir");
			if (currentDir == null || currentDir.trim().length() == 0)
			{
				currentDir = ".";
			}
		}
		else
		{
			// replace lastDirectory property with lastLoadDirectory property
			appProps.remove("lastDirectory");
			appProps.put("lastLoadDirectory",currentDir);
		}
		return appProps.getProperty("lastLoadDirectory", currentDir);
	}

	public static void setLastLoadDirectory(String dir)
	{
		if (dir != null)
		{
			appProps.put("lastLoadDirectory",dir);
		}
	}

	/**
	 * The last directory that was used for a save
	 *
	 * @return the last Save Directory accessed, if any.
	 */
	public static String getLastSaveDirectory()
	{
		// Unlike the other directory getters, this falls back to user.home rather than to the load
		// directory.
		return appProps.getProperty("lastSaveDirectory", System.getProperty("user.home"));
	}

	public static void setLastSaveDirectory(String dir)
	{
		if (dir != null)
		{
			appProps.put("lastSaveDirectory",dir);
		}
	}

	public static String getLastAliasName(String locName)
	{
		String lookup = "lastAlias." + locName;
		return appProps.getProperty(lookup);
	}

	public static void setLastAliasName(String locName, String alias)
	{
		String lookup = "lastAlias." + locName;
		appProps.put(lookup,alias);
	}

	public static void setDefaultCalcsetString(String value)
	{
		if(value != null)
		{
			appProps.put("defaultCalcsetString",value);
		}
	}

	public static String getDefaultCalcsetString()
	{
		return appProps.getProperty("defaultCalcsetString", DEFAULT_CALCSET_STRING_DEFAULT);
	}
	public final static String DEFAULT_CALCSET_STRING_DEFAULT = "RPM,AirFlow,FrontO2";

	private static boolean defaultCommentsVerified = false;
	public static synchronized String getDefaultComment()
	{
		// The date check runs once per run. The stored comment is kept only if defaultCommentDate
		// equals today's date in "MMM d yyyy" form. Otherwise the comment is blanked to "" and
		// today's date is stored.
		if (!defaultCommentsVerified)
		{
			//if this is the first time the comment has been accessed
			//check to see if it matches the current date, if it
			//doesn't, then reset the comment
			defaultCommentsVerified = true;
			String compareDateStr = appProps.getProperty("defaultCommentDate");
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
			String currDateStr = dateFormat.format(new Date());
			if (compareDateStr == null || !currDateStr.equals(compareDateStr))
			{
				//either the stored date doesn't match or there wasn't
				//one, so blank the old comment and set the date
				setDefaultComment("",currDateStr);
			}
		}
		// Can still return null when the dates match but no defaultComment was ever stored.
		return appProps.getProperty("defaultComment");
	}

	public static synchronized void setDefaultComment(String comment)
	{
		// A set before any get also stamps today's date and marks the check done. A later
		// getDefaultComment in this run then keeps the new comment instead of blanking it.
		if(!defaultCommentsVerified)
		{
			//if default comments is not verified yet
			//then reset the date when somebody tries
			//to set the comment
			defaultCommentsVerified = true;
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d yyyy");
			String currDateStr = dateFormat.format(new Date());
			setDefaultComment(comment,currDateStr);
		}
		else
		{
			_setDefaultComment(comment);
		}
	}

	private static synchronized void setDefaultComment(String comment, String dateStr)
	{
		appProps.put("defaultCommentDate",dateStr);
		_setDefaultComment(comment);
	}

	private static synchronized void _setDefaultComment(String comment)
	{
		appProps.put("defaultComment",comment);
	}

	public static void setAutoframeOnCapture(boolean val)
	{
		setBooleanProp("autoframeOnCapture",val);
	}
	public static boolean getAutoframeOnCapture()
	{
		return getBooleanProp("autoframeOnCapture", AUTOFRAME_DEFAULT);
	}
	public final static boolean AUTOFRAME_DEFAULT = false;


	public static void setAutoNotesOnCapture(boolean val)
	{
		setBooleanProp("autoNotesOnCapture",val);
	}

	public static boolean getAutoNotesOnCapture()
	{
		return getBooleanProp("autoNotesOnCapture", AUTONOTES_DEFAULT);
	}
	public final static boolean AUTONOTES_DEFAULT = false;


	public static void setAutoECUCache(boolean val)
	{
		setBooleanProp("autoECUCache",val);
	}

	public static boolean getAutoECUCache()
	{
		return getBooleanProp("autoECUCache", AUTOECUCACHE_DEFAULT);
	}
	public final static boolean AUTOECUCACHE_DEFAULT = true;


	public static void setBlankOnCapture(boolean val)
	{
		setBooleanProp("blankOnCapture", val);
	}

	public static boolean getBlankOnCapture()
	{
		return getBooleanProp("blankOnCapture", BLANKONCAPTURE_DEFAULT);
	}
	public final static boolean BLANKONCAPTURE_DEFAULT = false;


	public static void setAutoFilenameOnCapture(boolean val)
	{
		setBooleanProp("autoFilenameOnCapture", val);
	}

	public static boolean getAutoFilenameOnCapture()
	{
		return getBooleanProp("autoFilenameOnCapture", AUTOFILENAMEONCAPTURE_DEFAULT);
	}
	public final static boolean AUTOFILENAMEONCAPTURE_DEFAULT = true;


	public static void setLastFrameSize(Dimension d)
	{
		appProps.put("lastFrameWidth", new Integer(d.width).toString());
		appProps.put("lastFrameHeight", new Integer(d.height).toString());
	}

	public static Dimension getLastFrameSize()
	{
		Dimension returnDim = new Dimension();
		returnDim.width = getIntProp("lastFrameWidth", LASTFRAMEWIDTH_DEFAULT);
		returnDim.height = getIntProp("lastFrameHeight", LASTFRAMEHEIGHT_DEFAULT);
		return returnDim;
	}
	public final static int LASTFRAMEHEIGHT_DEFAULT = 320;
	public final static int LASTFRAMEWIDTH_DEFAULT = 430;

	public static void setLastFrameLocation(Point p)
	{
		appProps.put("lastFrameX", new Integer(p.x).toString());
		appProps.put("lastFrameY", new Integer(p.y).toString());
	}

	public static Point getLastFrameLocation()
	{
		Point returnPoint = new Point();
		returnPoint.x = getIntProp("lastFrameX", LASTFRAMEX_DEFAULT);
		returnPoint.y = getIntProp("lastFrameY", LASTFRAMEY_DEFAULT);
		return returnPoint;
	}
	public final static int LASTFRAMEY_DEFAULT = 50;
	public final static int LASTFRAMEX_DEFAULT = 50;

	public static float getGraphXScale()
	{
		// Clamped to 1,000,000..120,000,000, so a stored 500000 reads as 1,000,000. Unparseable
		// text gives the 15,000,000 default.
		return getFloatProp("lastGraphXScale", GRAPHXSCALE_DEFAULT, 1000000, 120000000);
	}
	public final static float GRAPHXSCALE_DEFAULT = 15000000;

	public static void setGraphXScale(float newValue)
	{
		appProps.put("lastGraphXScale", new Float(newValue).toString());
	}

	private static float getFloatProp(String name, float defaultVal)
	{
		float retValue = defaultVal;
		try
		{
			String tmpProp = appProps.getProperty(name);
			if(tmpProp != null)
			{
				// A NumberFormatException falls back to the default instead of propagating.
				retValue = (Float.valueOf(tmpProp)).floatValue();
			}
		}
		catch (NumberFormatException e){retValue = defaultVal;}
		return retValue;
	}

	private static float getFloatProp(String name, float defaultVal, float min, float max)
	{
		float retValue = getFloatProp(name, defaultVal);
		//test if retValue is valid based on min, max
		if(retValue < min)
		{
			retValue = min;
		}
		else
		if(retValue > max)
		{
			retValue = max;
		}
		return retValue;
	}

	//get the int associated with this prop and handle conversion
	public static int getIntProp(String name, int defaultVal)
	{
		// Missing keys give the default. The text is upper-cased, and when it is longer than two
		// characters with 'X' second, the rest is parsed as hex: "0x1F" gives 31. Text that fails
		// to parse, such as "abc" or "0x" alone, gives the default.
		String tmpProp = appProps.getProperty(name);
		if(tmpProp == null) return defaultVal;
		int retVal = defaultVal;
		tmpProp = tmpProp.toUpperCase();
		try
		{
			//if the second char is 'X' (as in 0x) then try parsing
			//the rest as hex, otherwise parse it like dec
			retVal = tmpProp.length() > 2 && tmpProp.charAt(1) == 'X'
				? Integer.parseInt(tmpProp.substring(2),16)
				: Integer.parseInt(tmpProp, 10);
		}
		catch (NumberFormatException e){retVal = defaultVal;}
		return retVal;
	}

	public static int getIntProp(String name, int defaultVal, int min, int max)
	{
		// Out-of-range values are clamped, not rejected: with 1..100, "0" reads as 1 and "500"
		// reads as 100.
		int retVal = getIntProp(name, defaultVal);
		//test if retValue is valid based on min, max
		if(retVal < min)
		{
			retVal = min;
		}
		else
		if(retVal > max)
		{
			retVal = max;
		}
		return retVal;
	}

	//get the boolean associated with this prop and handle conversion
	public static boolean getBooleanProp(String name, boolean defaultVal)
	{
		// Only "true" in any letter case reads as true. A stored "yes" or "1" reads as false, not
		// as the default.
		return new Boolean(appProps.getProperty(name, (defaultVal ? "true" : "false"))).booleanValue();
	}

	//set the boolean for this prop... convert to string
	public static void setBooleanProp(String name, boolean val)
	{
		appProps.put(name, new Boolean(val).toString());
	}

	public static void setGraphUpdate(String value)
	{
		if (value != null)
		{
			appProps.put("graphUpdate",value);
		}
	}

	public static String getGraphUpdate()
	{
		return Integer.toString(getGraphUpdateInt());
	}

	public static int getGraphUpdateInt()
	{
		// setGraphUpdate stores the raw string, so the 1..100 range is enforced only here on read.
		// getGraphUpdate returns the clamped value as text.
		return getIntProp("graphUpdate", GRAPHUPDATE_DEFAULT, 1, 100);
	}
	public final static int GRAPHUPDATE_DEFAULT = 4;

	public static void setTextUpdate(String value)
	{
		if (value != null)
		{
			appProps.put("textUpdate",value);
		}
	}

	public static String getTextUpdate()
	{
		return Integer.toString(getTextUpdateInt());
	}

	public static int getTextUpdateInt()
	{
		return getIntProp("textUpdate", TEXTUPDATE_DEFAULT, 1, 100);
	}
	public final static int TEXTUPDATE_DEFAULT = 20;

	public static void setPortID(String portID)
	{
		if (Debug.doDebug(Debug.DBG_PORTS_MASK))
			Debug.logLine("setPortID(" + portID + ")");
		if(portID != null)
		{
			appProps.put("portID", portID);
		}
	}
    
	public static ArrayList getValidSerialPortIDs()
	{
		// The forced port has to be registered before enumerating, or it would not be listed.
		// Names starting with LPT are dropped and the rest are sorted.
		checkPortIDForce();
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		ArrayList returnList = new ArrayList();
		while(portEnum.hasMoreElements())
		{
			CommPortIdentifier tmpID = (CommPortIdentifier)portEnum.nextElement();
            String tmpName = tmpID.getName();
			// skip ports whose name starts with LPT
			if(tmpName.startsWith("LPT"))
			{
				continue;
			}

            returnList.add(tmpName);
		}
		Collections.sort(returnList);
		return returnList;
	}

	static boolean doneForceCheck = false;
	static void checkPortIDForce()
	{
		//do this force trick only once
		if(doneForceCheck) return;
		// The flag is set before the prefs are read, so forcing is attempted at most once per run,
		// even if the driver fails to load.
		doneForceCheck = true;

		String portIDToForce = appProps.getProperty("portIDForce");
		if(portIDToForce == null) return;

		// Forcing happens only when portIDForce is set. The driver class defaults to
		// com.sun.comm.Win32Driver.
		String driverClassname = appProps.getProperty("commDriver", "com.sun.comm.Win32Driver");

		forcePortIDIntoList(portIDToForce, driverClassname);
	}

	static void forcePortIDIntoList(String portID, String driverClassname)
	{
		if(Debug.doDebug(Debug.DBG_PORTS_MASK))
			Debug.logLine("Forcing portID \'" + portID + "\' using \'" + driverClassname + "\'");
		try
		{
			Class driverClass = Class.forName(driverClassname);
			Object driverInstance = driverClass.newInstance();
			// The class must implement gnu.io.CommDriver, or an error is logged and nothing is
			// registered. Load and instantiation failures are logged and swallowed.
			if(!(driverInstance instanceof CommDriver))
			{
				Debug.logErr("forcePortIDIntoList called with invalid driverClassname=" + driverClassname);
				return;
			}
			
			CommPortIdentifier.addPortName(portID, CommPortIdentifier.PORT_SERIAL, (CommDriver)driverInstance);
		}
		catch(ClassNotFoundException cnfe)
		{
			Debug.logException(cnfe);
		}
		catch(InstantiationException ie)
		{
			Debug.logException(ie);
		}
		catch(IllegalAccessException iae)
		{
			Debug.logException(iae);
		}
	}
	
	/**
	 * The serial comm portID that is configured in the preferences,
	 * or the first valid port if that one is not valid.
	 * @return the current or default portID, or null if there is none.
	 */
	public static String getPortID()
	{
		boolean debug = Debug.doDebug(Debug.DBG_PORTS_MASK);
		String portID = appProps.getProperty("portID");
		if(debug&&portID!=null&&!portIterationDone)
			Debug.logLine("getPortID()=" + portID);
		//log the valid ports once
		if (debug&&!portIterationDone)
		{
			// Ports are listed once per run, and only at debug level 1. The list is fetched again
			// below in any case.
			portIterationDone = true;
			Debug.logLine("getPortID port iteration start");
			ListIterator iterator = getValidSerialPortIDs().listIterator();
			while(iterator.hasNext())
			{
				String tmpName = (String)iterator.next();
				Debug.logLine("  " + tmpName);
			}
			Debug.logLine("getPortID port iteration end");
		}
		// Integer.parseInt also throws NumberFormatException on null, so a missing portID takes
		// the non-integer path.
		boolean isInt = false;
		try
		{
			Integer.parseInt(portID);
			isInt = true;
		}
		catch (NumberFormatException nfe)
		{
			isInt = false;
		}
		//integer port IDs are accepted as they are
		if(isInt) return portID;

		// A named port must appear in the current port list. Otherwise the first sorted port
		// replaces it and is written back through setPortID, or null is returned when there are no
		// ports.
		ArrayList portIDList = getValidSerialPortIDs();
		if(portID == null || !portIDList.contains(portID))
		{
			//if the current portID is not set or not valid then set it to
			//the first one in the list, or null if the list is empty
			portID = null;
			if(portIDList != null && portIDList.size() > 0)
			{
				//if there's a port in the list, then use and set portID
				portID = (String)portIDList.get(0);
				setPortID(portID);
			}
		}
		return portID;
	}

	private static ECU ecu;

	public static ECU getECU()
	{
		return ecu;
	}

	static boolean portIterationDone = false;

	public static Color lookupColor(String colorName)
	{
		// Names shorter than three characters give null. "0xFF0000" parses as a hex RGB value. If
		// the hex part does not parse, the name falls through to the field lookup.
		if(colorName == null || colorName.length() < 3) return null;
		colorName = colorName.toUpperCase();

		try
		{
			if(colorName.charAt(1) == 'X')
			{
				return new Color(Integer.parseInt(colorName.substring(2),16));
			}
		}
		catch (NumberFormatException e){}
		

		try
		{
			// Otherwise the upper-cased name is looked up as a public static field of
			// java.awt.Color, so "red" finds Color.RED. Any failure prints to stderr and returns
			// null.
	        Field field = Color.class.getField(colorName);
	        return (Color) field.get(null);
		}
		catch (Exception e)
		{ 
	        System.err.println(e);
	        return null;     
		} 
	}

}// Environment

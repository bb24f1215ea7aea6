package com.daldeno.dsmlink.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;

/**
 * Provides access routines to the calculated property set.
 * Properties loaded from a datalog take precedence over the
 * user's persisted preferences; personal properties are only
 * kept in the user's preferences.
 */
public class CalcProps {

  //*******************************************************
  // Begin - Property constants
  /**
   * Prop name for max measurement for airflow
   */
  public static final String AIRFLOW_MAX_PROPNAME      = "Airflow.maxAirflow";
  /**
   * Prop name for max measurement actual maxhz for airflow (used to calculate airflow)
   */
  public static final String AIRFLOW_MAX_HZ_PROPNAME   = "Airflow.maxHz";
  /**
   * Prop name for mass units for airflow values
   */
  public static final String AIRFLOW_MASS_UNITS_PROPNAME   = "Airflow.units";
  /**
   * Prop name for temperature calculation preferences
   */
  public static final String TEMPERATURE_UNITS_PROPNAME = "Temperature.units";

  /**
   * Prop name for pressure calculation preferences
   */
  public static final String PRESSURE_UNITS_PROPNAME = "Pressure.units";
  /**
   * Prop name for distance calculation preferences
   */
  public static final String DISTANCE_UNITS_PROPNAME  = "Distance.units";
  /**
   * Prop name for minimum torque (chart) y-axis
   */
  public static final String TORQUE_MIN_PROPNAME       = "Torque.min";
  /**
   * Prop name for max torque (chart) y-axis
   */
  public static final String TORQUE_MAX_PROPNAME       = "Torque.max";

  /**
   * These prefixes are matched with startsWith, so any key that begins with one of them is
   * personal, whatever follows the prefix.
   */
  public static final String DISPLAY_COLOR_PROPPREFIX   = "Display.color.";
  public static final String DISPLAY_DEFAULT_PROPPREFIX = "Display.default.";
  public static final String DISPLAY_IGNORE_PROPPREFIX  = "Display.ignore.";

  /**
   * The set of properties that can be used to identify the
   * properties that are personal (that is, they apply to the
   * current user and should not be added to a datalog nor vice-
   * versa).  They will be stored in the personal prefs file.
   */
  protected static HashSet personalOnlyProps = new HashSet();
  /**
   * Checked with startsWith after the exact-name set misses; adding a prefix here makes every key
   * under it personal.
   */
  protected static ArrayList personalOnlyPropsPrefixes = new ArrayList();

  static{
    // personal props are kept only in the user prefs file
    personalOnlyProps.add(AIRFLOW_MAX_PROPNAME);
    personalOnlyProps.add(AIRFLOW_MAX_HZ_PROPNAME);
    personalOnlyProps.add(AIRFLOW_MASS_UNITS_PROPNAME);
    personalOnlyProps.add(TEMPERATURE_UNITS_PROPNAME);
    personalOnlyProps.add(PRESSURE_UNITS_PROPNAME);
    personalOnlyProps.add(DISTANCE_UNITS_PROPNAME);
    personalOnlyProps.add(TORQUE_MIN_PROPNAME);
    personalOnlyProps.add(TORQUE_MAX_PROPNAME);

    personalOnlyPropsPrefixes.add(DISPLAY_COLOR_PROPPREFIX);
    personalOnlyPropsPrefixes.add(DISPLAY_DEFAULT_PROPPREFIX);
    personalOnlyPropsPrefixes.add(DISPLAY_IGNORE_PROPPREFIX);

  }

  /**
   * Is the specified property expected to be a personal property?
   * @param propName the prop name
   * @return true if it is a personal property
   */
  static boolean isPersonalProp(String propName){
    // Exact names are checked first, and the prefix list is only scanned when this misses; a null
    // name throws here, when contains calls hashCode.
    if (personalOnlyProps.contains(propName)) {
      return true;
    }
    for (int i = 0; i < personalOnlyPropsPrefixes.size(); i++) {
      if (propName.startsWith(
            (String) personalOnlyPropsPrefixes.get(i))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Get the specified property.
   * @param name  the prop name
   * @return      the prop value, or null if not found
   */
  public static String getProperty(String name) {
    return getProperty(name, null);
  }

  /**
   * Add (update) the specified property. Personal properties are
   * stored in the user prefs; non-personal properties go into the
   * loaded props (if any).
   * @param name the prop name
   * @param value the prop value
   * @param retainLocally true if the new value should be stored 
   * in the local prefs - even if it is not meant to be stored as personal
   */
  public static void setProperty(String name, String value, boolean retainLocally) {
    // With retainLocally, a non-personal value is also kept in the user prefs; without it, a
    // non-personal value only lives in loadedProps.
    if(isPersonalProp(name) || retainLocally){
      userProps.put(name, value);
    }

    // When no datalog or reset has created loadedProps, a non-personal value set without
    // retainLocally is not stored anywhere.
    if (!isPersonalProp(name) && loadedProps != null) {
      loadedProps.put(name, value);
    }
  }

  /**
   * Get the specified property. A loaded prop takes precedence over
   * a user prop.
   * @param name the prop name
   * @param defaultValue the default value
   * @return the prop value, or the default if not found
   * @see setProperty(String, String, boolean)
   */
  public static String getProperty(String name, String defaultValue) {
    String retVal = defaultValue;
    String tmpValue = null;

    // loadedProps stays null until loadDatalogProps or resetLoadedData has run; lookups then go
    // straight to the user prefs.
    if(loadedProps != null){
       tmpValue = loadedProps.getProperty(name);
    }

    // if found a property in the loaded set, use it over anything else
    if(tmpValue != null){
      retVal = tmpValue;
    }
    else{
      // if property in user set, overrule default
       tmpValue = userProps.getProperty(name, defaultValue);

       // This can only be null when the name is absent and the caller's default was null.
       if(tmpValue != null){
         retVal = tmpValue;
       }
    }
    return retVal;
  }

  /**
   * Get the specified integer property.
   * @param name the prop name
   * @return the prop value converted to int, or Integer.MAX_VALUE if not found
   */
  public static int getIntProperty(String name) {
    // Integer.MAX_VALUE doubles as the "not found" marker, so a caller cannot tell it apart from a
    // stored value of that size.
    return getIntProperty(name, Integer.MAX_VALUE);
  }

  /**
   * Get the specified integer property.
   * @param name         the prop name
   * @param defaultValue the default value
   * @return the prop value converted to int, or the default value if not found
   */
  public static int getIntProperty(String name, int defaultValue) {
    String propStr = getProperty(name);
    int retVal = defaultValue;

    // A missing or unparsable value keeps the default without an error, e.g. "12.5" or "" both
    // yield defaultValue.
    if (propStr != null) {
      try {
        retVal = Integer.parseInt(propStr);
      } catch (NumberFormatException nfe) {
      }
    }

    return retVal;
  }

  /**
   * Get the specified float property.
   * @param name the prop name
   * @return the prop value converted to float, or Float.MAX_VALUE if not found
   */
  public static float getFloatProperty(String name) {
    // Float.MAX_VALUE doubles as the "not found" marker, as with getIntProperty.
    return getFloatProperty(name, Float.MAX_VALUE);
  }

  /**
   * Get the specified float property.
   * @param name         the prop name
   * @param defaultValue the default value
   * @return the prop value converted to float,
   *         or the default value if not found
   */
  public static float getFloatProperty(String name, float defaultValue) {
    String propStr = getProperty(name);
    float retVal = defaultValue;

    // A missing or unparsable value keeps the default without an error, e.g. "abc" yields
    // defaultValue.
    if (propStr != null) {
      try {
        retVal = Float.parseFloat(propStr);
      } catch (NumberFormatException nfe) {
      }
    }

    return retVal;
  }

  /**
   * Get the specified boolean property.
   * @param name the prop name
   * @param defaultVal the default value
   * @return the prop value converted to boolean
   */
  public static boolean getBooleanProperty(String name, boolean defaultVal) {
    // Only "true", in any case, parses as true; a stored "yes" or "1" reads as false, and an
    // absent key yields defaultVal.
    return new Boolean(getProperty(name,
                       defaultVal ? "true":"false")).booleanValue();
  }

  /**
   * Get the preferred color for the specified display name or null
   * if none.
   * @param displayName the display name to get color for
   * @return the preferred color for the specified display name or null
   */
  public static String getPreferredColor(String displayName){
    // Spaces become underscores, e.g. "Boost Pressure" becomes "Display.color.Boost_Pressure"; a
    // null displayName throws.
    String propertyName =
      DISPLAY_COLOR_PROPPREFIX + displayName.replace(' ', '_');

    return getProperty(propertyName);
  }

  /**
   * Get a list of display items that have been set as a default
   * item to display.
   * @return an array list of display items
   */
  public static ArrayList getDisplayDefaultItems(){
    return getPrefixItems(DISPLAY_DEFAULT_PROPPREFIX);
  }

  /**
   * Get a list of display items that have been set as an item to
   * ignore (not display).
   * @return an array list of display items
   */
  public static ArrayList getDisplayIgnoreItems(){
    return getPrefixItems(DISPLAY_IGNORE_PROPPREFIX);
  }

  /**
   * Get a list of display items that have the specified prefix
   * and have a True value.
   * @param keyPrefix the prefix to use in searching through property set
   * @return an array list of display items
   */
  static ArrayList getPrefixItems(String keyPrefix){
    ArrayList list = new ArrayList();
    // Only user-pref keys are scanned; prefixed keys are personal, so loadedProps never holds them
    // and the boolean check effectively reads the user prefs. Order follows the hashtable and is
    // unspecified.
    Enumeration keys = userProps.keys();
    while(keys.hasMoreElements()){
      String key = (String)keys.nextElement();
      if(key.startsWith(keyPrefix)
         && getBooleanProperty(key, false)){
        // Returns the key part after the prefix, with underscores left in place.
        list.add(key.substring(keyPrefix.length()));
      }
    }
    return list;
  }

  //*************************************************
  // End - Property-related routines
  //*************************************************

  // Begin - SystemProps ***********************************
  /**
   * Should have a sane default if not selected in options dialog
   */
  public static final int AIRFLOW_MAX_DEFAULT_VALUE = 50;
  /**
   * Should have a sane default if not selected in options dialog
   */
  public static final int AIRFLOW_MAX_HZ_DEFAULT_VALUE = 4000;

  public static final String AIRFLOW_MASS_UNITS_GRAM_VALUE  = "Grams (gm)";
  public static final String AIRFLOW_MASS_UNITS_POUND_VALUE = "Pounds (lb)";
  public static final String AIRFLOW_MASS_UNITS_DEFAULT_VALUE =
                                              AIRFLOW_MASS_UNITS_POUND_VALUE;


  public static final String TEMPERATURE_UNITS_FARENHEIT_VALUE = "Farenheit (F)";
  public static final String TEMPERATURE_UNITS_CELCIUS_VALUE    = "Celcius (C)";
  public static final String TEMPERATURE_UNITS_DEFAULT_VALUE    =
                                              TEMPERATURE_UNITS_FARENHEIT_VALUE;

  public static final String PRESSURE_UNITS_PSI_VALUE  = "psi";
  public static final String PRESSURE_UNITS_PSIA_VALUE = "psia";
  public static final String PRESSURE_UNITS_KGCM_VALUE = "kg/cm2";
  public static final String PRESSURE_UNITS_BAR_VALUE  = "bar";
  public static final String PRESSURE_UNITS_DEFAULT_VALUE  =
                                              PRESSURE_UNITS_PSI_VALUE;

  /**
   * Defaults for the torque chart y-axis bounds.
   */
  public static final int TORQUE_MIN_DEFAULT_VALUE     = -500;
  public static final int TORQUE_MAX_DEFAULT_VALUE     = 1000;

  public static final String DISPLACEMENT_PROPNAME     = "Displacement.liter";
  public static final String ALTITUDE_FEET_PROPNAME    = "Altitude.feet";
  // End - SystemProps **************************************


  // Begin - UserProps **************************************
  public static final String DISPLACEMENT_20_VALUE     = "2.0";
  public static final String DISPLACEMENT_23_VALUE     = "2.3";
  public static final String DISPLACEMENT_24_VALUE     = "2.4";
  public static final String DISPLACEMENT_DEFAULT_VALUE    = DISPLACEMENT_20_VALUE;
  /**
   * Float form of DISPLACEMENT_DEFAULT_VALUE; change both together.
   */
  public static final float DISPLACEMENT_DEFAULT_FLOAT_VALUE = 2.0f;

  public static final String DISTANCE_UNITS_MILES_VALUE      = "Miles";
  public static final String DISTANCE_UNITS_KILOMETER_VALUE  = "Kilometer";
  public static final String DISTANCE_UNITS_DEFAULT_VALUE    =
                                                     DISTANCE_UNITS_MILES_VALUE;

  public static final int    INJ_FLOWRATE_DEFAULT_VALUE      = 450;
  public static final int    INJ_DEADTIME_DEFAULT_VALUE      = 0;
  public static final float  INJ_SG_DEFAULT_VALUE            = 0.76f;

  public static final int    TIRE_WIDTH_DEFAULT_VALUE        = 205;
  public static final int    TIRE_ASPECT_DEFAULT_VALUE       = 55;
  public static final int    RIM_DIAMETER_DEFAULT_VALUE      = 16;
  public static final int    VEHICLE_MASS_DEFAULT_VALUE      = 3200;
  /**
   * Fraction of power, so 0.15 is 15%.
   */
  public static final float  DRIVETRAIN_LOSS_DEFAULT_VALUE   = 0.15f;

  /**
   *  Injector and fuel properties
   */
  public static final String INJ_FLOWRATE_PROPNAME           =
                                    "Injector.flowrate.ccmin";
  public static final String INJ_SG_PROPNAME                 =
                                    "Fuel.sg";
  public static final String INJ_DEADTIME_PROPNAME           =
                                    "Injector.deadtime.usesc";

  /**
   *  Tire and rim size properties
   */
  public static final String TIRE_WIDTH_PROPNAME       = "Tire.width.mm";
  public static final String TIRE_ASPECT_PROPNAME      = "Tire.aspect";
  public static final String RIM_DIAMETER_PROPNAME     = "Rim.diameter.inches";

  /**
   * Vehicle mass in pounds
   */
  public static final String VEHICLE_MASS_PROPNAME     = "Vehicle.mass.pounds";

  /**
   * Drivetrain loss fraction
   */
  public static final String DRIVETRAIN_LOSS_PROPNAME  = "Drivetrain.loss";

  /**
   * Lambda sensor voltage/value range
   */
  public static final String LAMBDA_MINVOLTS_PROPNAME  = "Lambda.minvolts";
  public static final String LAMBDA_MINVALUE_PROPNAME  = "Lambda.minvalue";
  public static final String LAMBDA_MAXVOLTS_PROPNAME  = "Lambda.maxvolts";
  public static final String LAMBDA_MAXVALUE_PROPNAME  = "Lambda.maxvalue";

  // End - UserProps **************************************


  // Begin - DSM-Link information ****************************
  /**
   * The user's persisted preferences.
   * When getting a property, a loaded (datalog) property is used
   * if present; otherwise the user preference is checked.
   */
  protected static PersistedCaseProps userProps;

  /**
   * Properties that are loaded from datalogs.
   */
  protected static Properties loadedProps = null;

  // End - DSM-Link information ****************************

  // Begin - datalog data **********************************
  // NOTE: should anything change (e.g. serialization) that
  //       will impact how to load data for older versions,
  //       make sure to use a new version index and maintain
  //       support for the older version.
  protected static int LATEST_VERSION_IND = 1;

  /**
   * Written first in every datalog props block; loadDatalogProps reads it but does not compare it.
   */
  protected static int magicNum = 93914113;
  // End - datalog data **********************************

  /**
   * Marks the end of a complete set of props in a datalog stream.
   */
  private static final String PROPS_DONE_MARKER_TEXT = "DONEMARKER";

  /**
   * Load the user props from persisted file
   * @throws IOException if there is a problem loading props
   */
  public static void loadUserProps() throws IOException{
    // Relative path, so the prefs file is resolved against the current working directory.
    userProps = new PersistedCaseProps("./calcroutines.prefs");

    // Dumps every pref key and value when Debug.doDebug(Debug.DBG_PREFS_MASK) is true.
    if(Debug.doDebug(Debug.DBG_PREFS_MASK)){
      Debug.logLine("**************************************");
      Debug.logLine("** CALC PREFS FILE DATA");
      Debug.logLine("**************************************");
      Enumeration enumeration = userProps.keys();
      while(enumeration.hasMoreElements()){
        String key = (String)enumeration.nextElement();
        String value = (String)userProps.get(key);
        Debug.logLine("  " + key + " = " + value);
      }

    }
  }

  /**
   * Write the non-personal set of props (either datalog props or the
   * props loaded from user file)
   * @param os the output stream to write props to
   * @throws IOException when can't write to specified stream
   */
  public synchronized static void writeDatalogProps(DataOutputStream os)
     throws IOException{

    // Block layout: magic int, version int, key/value UTF pairs, then the marker as a final pair.
    // loadDatalogProps reads in exactly this order.
    os.writeInt(magicNum);
    os.writeInt(LATEST_VERSION_IND);

    // With no datalog or reset applied, the non-personal entries of the user prefs are written
    // instead.
    Properties saveProps = loadedProps == null ? userProps : loadedProps;

    Enumeration keyEnum = saveProps.keys();
    while(keyEnum.hasMoreElements()){
      String key = (String)keyEnum.nextElement();
      String value = saveProps.getProperty(key);

      /**
       * We only want to write non-personal properties
       */
      if(value != null &&
           !isPersonalProp(key)){

        os.writeUTF(key);
        os.writeUTF(value);
      }
    }

    // The marker is written as both key and value, so the reader, which always reads a full pair,
    // stays aligned; a real key equal to the marker, in any case, would end loading early.
    os.writeUTF(PROPS_DONE_MARKER_TEXT);
    os.writeUTF(PROPS_DONE_MARKER_TEXT);
  }

  /**
   * Read in (we assume this is a KNOWN good set of props)
   * @param is the stream to read properties from
   * @throws IOException if can't read properties
   */
  public synchronized static void loadDatalogProps(DataInputStream is)
     throws IOException{

    // magic number and version are read but not checked
    is.readInt();
    // The version is read and discarded, so every stream is parsed with the current layout.
    is.readInt();

    // Earlier loaded props are dropped before reading. If the stream fails partway, for instance
    // EOF before the marker, loadedProps holds only the pairs read so far.
    clearLoadedProps();

    String tmpKey   = null;
    String tmpValue = null;
    while(true){
      tmpKey   = is.readUTF();
      tmpValue = is.readUTF();

      // if have reached end of data, leave...
      if(tmpKey.equalsIgnoreCase(PROPS_DONE_MARKER_TEXT)){
        break;
      }

      // personal properties are never loaded from a datalog
      if(!isPersonalProp(tmpKey)){
        // Personal keys found in a datalog are dropped, so the user's own settings always come
        // from the prefs file.
        loadedProps.put(tmpKey, tmpValue);
      }
    }
  }

  /**
   * Clear our the currently loaded props so can start fresh
   * with a new set.
   */
  private static void clearLoadedProps(){
    if(loadedProps != null){
      // The same Properties object is reused, so any reference to it sees it emptied.
      loadedProps.clear();
    }
    else{
      loadedProps = new Properties();
    }
  }

  /**
   * Reset the loaded props to the non-personal props from the
   * user prefs. Does nothing if the user props have not been loaded.
   */
  public synchronized static void resetLoadedData(){
    if(userProps == null){
      return;
    }

    // After this, loadedProps is non-null, so later non-personal setProperty calls go to
    // loadedProps and reach the user prefs only with retainLocally.
    clearLoadedProps();

    Enumeration keyEnum = userProps.keys();
    while(keyEnum.hasMoreElements()){
      String key = (String)keyEnum.nextElement();
      String value = userProps.getProperty(key);

      /**
       * We only want to copy non-personal properties
       */
      if(value != null &&
         !isPersonalProp(key)){
        loadedProps.put(key, value);
      }
    }

  }
}

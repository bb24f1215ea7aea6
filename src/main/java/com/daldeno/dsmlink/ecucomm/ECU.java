/*
 * Talks to an engine control unit over a serial port or a localhost socket. It learns from a setup
 * reply which tunable tables the unit holds and at which locations, then reads and writes those
 * tables as runs of bytes. A public table getter or setter checks capability bits and consults a
 * per-table cache. On a miss or a change it decodes or encodes through getLocs or setLocs, which
 * send ECUCmd objects through the shared output stream. Nearly every path calls setOnline(true)
 * first, so the link opens lazily. While a file is loaded, the caches and loaded_ fields hold the
 * file's data instead of the ECU's.
 */
package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.event.ECUEvent;
import com.daldeno.dsmlink.event.ECUListener;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class ECU implements ECUOnlineInterface {
  /**
   * Each _MASK constant is a single bit that setOnline ORs into capabilities, and each _ID
   * constant is the code the ECU lists in its setup reply. For example, ID 6 (MAF comp V1) sets
   * bit 32 and ID 15 (MAF comp V2) sets bit 16384. NULL_CAPABILITY_MASK is the empty set that
   * every capability test compares against.
   */
  public static final int NULL_CAPABILITY_MASK = 0;
  public static final int FUEL_TABLE_V1_CAPABILITY_MASK = 1;
  public static final int FUEL_TABLE_V1_CAPABILITY_ID = 1;
  public static final int IGN_TABLE_V1_CAPABILITY_MASK = 2;
  public static final int IGN_TABLE_V1_CAPABILITY_ID = 2;
  public static final int FAN_CONTROL_V1_CAPABILITY_MASK = 4;
  public static final int FAN_CONTROL_V1_CAPABILITY_ID = 3;
  public static final int RPM_CONTROL_V1_CAPABILITY_MASK = 8;
  public static final int RPM_CONTROL_V1_CAPABILITY_ID = 4;
  public static final int MISC_TOOLS_V1_CAPABILITY_MASK = 16;
  public static final int MISC_TOOLS_V1_CAPABILITY_ID = 5;
  public static final int MAF_COMP_V1_CAPABILITY_MASK = 32;
  public static final int MAF_COMP_V1_CAPABILITY_ID = 6;
  public static final int ALS_V1_CAPABILITY_MASK = 64;
  public static final int ALS_V1_CAPABILITY_ID = 7;
  public static final int RPM_CONTROL_V2_CAPABILITY_MASK = 128;
  public static final int RPM_CONTROL_V2_CAPABILITY_ID = 8;
  public static final int SPEED_DENSITY_V1_CAPABILITY_MASK = 256;
  public static final int SPEED_DENSITY_V1_CAPABILITY_ID = 9;
  public static final int DASH_V1_CAPABILITY_MASK = 512;
  public static final int DASH_V1_CAPABILITY_ID = 10;
  public static final int TPS_V1_CAPABILITY_MASK = 1024;
  public static final int TPS_V1_CAPABILITY_ID = 11;
  public static final int MISC_BITS_V1_CAPABILITY_MASK = 2048;
  public static final int MISC_BITS_V1_CAPABILITY_ID = 12;
  public static final int KNOCK_V1_CAPABILITY_MASK = 4096;
  public static final int KNOCK_V1_CAPABILITY_ID = 13;
  public static final int N2O_V1_CAPABILITY_MASK = 8192;
  public static final int N2O_V1_CAPABILITY_ID = 14;
  public static final int MAF_COMP_V2_CAPABILITY_MASK = 16384;
  public static final int MAF_COMP_V2_CAPABILITY_ID = 15;
  public static final int MISC_BITS_V2_CAPABILITY_MASK = 32768;
  public static final int MISC_BITS_V2_CAPABILITY_ID = 16;
  public static final int MISC_TOOLS_V2_CAPABILITY_MASK = 65536;
  public static final int MISC_TOOLS_V2_CAPABILITY_ID = 17;
  public static final int N2O_V2_CAPABILITY_MASK = 131072;
  public static final int N2O_V2_CAPABILITY_ID = 18;
  /**
   * The serial is read as high byte * 256 + low byte, and 65535 is what two bytes of 0xFF would
   * give. It is the default assigned whenever the live or loaded serial is reset.
   */
  public static final int NULL_SERIAL_NUM = 65535;
  
  /**
   * Set by resetLoadedData and cleared at the start of fetchAll. When it is true and auto-caching
   * applies, setOnline refetches every table, so leaving file mode reloads live ECU data on the
   * next access.
   */
  boolean doFetch = false; // boolean to indicate whether a fetch needs to be performed

  /**
   * These are bits within the single byte at fanCtlAddr, which is read and written through
   * getMiscBitsControl and setMiscBitsControl. The value 16 has no constant here.
   */
  public static final int EVAP_SOLENOID_MISC_MASK = 1;
  public static final int FUEL_PUMP_MISC_MASK = 2;
  public static final int FPR_SOLENOID_MISC_MASK = 4;
  public static final int EGR_SOLENOID_MISC_MASK = 8;
  public static final int WG_SOLENOID_MISC_MASK = 32;

  //constants for reading DTCs
  public static final int DTC_EVAP_EGR_MDP_MASK = 1;
  /**
   * Individual bits of a DTC value read through getDTCs.
   */
  public static final int DTC_O2_CAT_MASK = 2;
  public static final int DTC_MISFIRE_MASK = 4;
  public static final int DTC_FUELTRIM_MASK = 8;
  public static final int DTC_TRANS_MASK = 16;
  public static final int DTC_CLOSED_LOOP_MASK = 32;
  public static final int DTC_IDLE_MASK = 64;

  //constants for reading DTCs on V2 ECU
  public static final int DTC_EGR_V2_MASK = 1;
  /**
   * The V2 set reuses the bit values 1 to 32 with other meanings, so a DTC value has to be decoded
   * with the set that matches the ECU version.
   */
  public static final int DTC_O2_V2_MASK = 2;
  public static final int DTC_TPS_V2_MASK = 4;
  public static final int DTC_VSS_V2_MASK = 8;
  public static final int DTC_KNOCK_V2_MASK = 16;
  public static final int DTC_FUEL_PUMP_V2_MASK = 32;

  /**
   * One bit per injector cylinder. The bit values do not follow cylinder order: cylinder 2 is 8
   * and cylinder 3 is 2.
   */
  public static final int INJ_CYL_1_MASK = 1;
  public static final int INJ_CYL_2_MASK = 8;
  public static final int INJ_CYL_3_MASK = 2;
  public static final int INJ_CYL_4_MASK = 4;

  /**
   * Online only means a serial port or socket is held; it does not show that the ECU has answered
   * since setup.
   */
  public boolean isOnline() {
    return isOpen();
  }

  public boolean isLoadedData() {
    return loadedData;
  }

  /**
   * With fromECU false and a file loaded, the file's ID comes back with no I/O. Otherwise
   * setOnline(true) may open the link and run the setup exchange that fills ecuID, and a failed
   * setup surfaces as an IOException.
   */
  public int getECUID(boolean fromECU) throws IOException {
    if (!fromECU && loadedData) {
      return loaded_ecuID;
    }
    setOnline(true); // get ecuID
    return ecuID;
  }

  /**
   * Prefers the loaded file's serial and goes to the ECU only when no file is loaded.
   */
  public int getSerialNum() throws IOException {
    return getSerialNum(false);
  }

  public int getSerialNum(boolean fromECU) throws IOException {
    if (!fromECU && loadedData) {
      return loaded_serialNum;
    }
    setOnline( true );  // get serialNum
    return serialNum;
  }

  /**
   * Never touches the link. It returns the file's serial or the last serial from setup, which is
   * 65535 while offline.
   */
  public int checkSerialNum() {
    return loadedData ? loaded_serialNum : serialNum;
  }

  /**
   * Always asks the live ECU, opening the link if needed, even when a file is loaded. A mask with
   * several bits set returns true when any one of those bits is present.
   */
  public boolean hasECUCapability(int mask) throws IOException {
    setOnline( true );
    return (capabilities & mask) != NULL_CAPABILITY_MASK;
  }

  // don't throw IOException, don't block - guess
  public boolean hasECUCapability(int mask, boolean defaultValue) {
    // Offline it returns the caller's guess without trying to connect; online, the live bits
    // answer.
    if (!isOnline()) return defaultValue;
    return (capabilities & mask) != NULL_CAPABILITY_MASK;
  }

  /**
   * With a file loaded, only the file's capability bits decide and no link is opened. Otherwise
   * the live ECU is queried.
   */
  public boolean hasReadCapability(int mask) throws IOException {
    if (loadedData) {
      return ((loaded_capabilities & mask) != NULL_CAPABILITY_MASK);
    }
    setOnline(true);
    return ((capabilities & mask) != NULL_CAPABILITY_MASK);
  }

  // don't throw IOException, don't block - guess
  public boolean hasReadCapability(int mask, boolean defaultValue) {
    if (loadedData) {
      return ((loaded_capabilities & mask) != NULL_CAPABILITY_MASK);
    }
    return hasECUCapability( mask, defaultValue );
  }

  /**
   * Gatekeeper for every table getter. In file mode, a table the file lacks throws
   * NotLoadedException and the ECU is never contacted. Otherwise the live check applies, which may
   * open the link and throws NotSupportedException when no bit in the mask is set.
   */
  void checkReadCapability(int mask) throws IOException {
    if (loadedData) { // just perform the check and return
      if ((loaded_capabilities & mask) == NULL_CAPABILITY_MASK)
        throw new NotLoadedException( "Not in loaded file.  Close file to access ECU." );
      return;
    }
    checkECUCapability(mask);
  }

  void checkECUCapability(int mask) throws IOException {
    setOnline(true);
    if ((capabilities & mask) == NULL_CAPABILITY_MASK)
      throw new NotSupportedException( "Operation not supported by ECU." );
  }

  /**
   * Writes always need the live ECU to support the table. With a file loaded, the ECU's version
   * bits must also equal the file's. For the MAF group, an ECU reporting 16384 (V2) against a file
   * holding 32 (V1) compares 16384 with 32 and throws IncompatibleException, because the two
   * versions have different table layouts.
   */
  public void checkWriteCapability(int mask) throws IOException {
    checkECUCapability(mask);
    if (!isLoadedData()) return;
    // make sure that the loaded data is the same version as ECU
    if ( (capabilities & mask) != (loaded_capabilities & mask) ) {
      throw new IncompatibleException( "Loaded data not compatible with ECU" );
    }
  }


  // cached values
  protected int[] cachedIgnAdvTable = null;
  /**
   * Null means nothing is cached. Each getter fills its field from the ECU unless a file is
   * loaded. In that case these fields hold the file's tables, and only readData or resetLoadedData
   * replace them.
   */
  protected int[] cachedFuelTable = null;
  protected int[] cachedMAFCompTable = null;
  protected int[] cachedSDTable = null;
  /**
   * -1 marks an empty fan-bits cache, because this value is a single int rather than an array.
   */
  protected int cachedFanBits = -1;
  protected int[] cachedRPMTable = null;
  protected int[] cachedTPSTable = null;
  protected int[] cachedKnockTable = null;
  protected int[] cachedN2OTable = null;
  protected int[] cachedALSTable = null;
  protected int[] cachedDashTable = null;
  protected int[] cachedMiscTools = null;

  /**
   * Copied into versionInd and written into each saved file's header after magicNum.
   */
  protected static int LATEST_VERSION_IND = 1;
  /**
   * The first int of every file written by writeData; _readData reads it and discards it.
   */
  protected static int magicNum = 85132295;

  protected SerialPort port = null;
  protected Socket socket = null;

  /**
   * Live ECU state, set by setOnline and reset by resetECUCapabilities. The loaded_ fields below
   * mirror it for data read from a file, and capability checks use them instead while loadedData
   * is true.
   */
  protected int versionInd = LATEST_VERSION_IND;
  protected int capabilities = NULL_CAPABILITY_MASK;
  protected int ecuID = 0;
  protected int serialNum = NULL_SERIAL_NUM;
  protected boolean loadedData = false;
  protected int loaded_versionInd = LATEST_VERSION_IND;
  protected int loaded_capabilities = NULL_CAPABILITY_MASK;
  protected int loaded_ecuID = 0;
  protected int loaded_serialNum = NULL_SERIAL_NUM;

  /**
   * Start locations of each table in ECU memory, filled from the setup reply; -1 means the
   * capability was not reported. Some fields are shared: fan control V1 and both misc-bits
   * versions all use fanCtlAddr, and each two-version table uses one address for either version.
   */
  protected int ignAdvTblAddr = -1;
  protected int fuelTblAddr = -1;
  protected int fanCtlAddr = -1;
  protected int rpmTblAddr = -1;
  protected int miscToolsAddr = -1;
  protected int mafCompTblAddr = -1;
  protected int alsTblAddr = -1;
  protected int sdTblAddr = -1;
  protected int tempTblAddr = -1;
  protected int dashTblAddr = -1;
  protected int tpsTblAddr = -1;
  protected int knockTblAddr = -1;
  protected int n2oTblAddr = -1;

  /**
   * Created together by openCommPort or openSocket and nulled by closePorts. eos is built around
   * eis, and its writeCmd returns the reply command that the read methods decode.
   */
  protected ECUCmdInputStream eis = null;
  protected ECUCmdOutputStream eos = null;

  /**
   * cloneList mirrors listenerList and is used only to stop the same listener from being
   * registered twice.
   */
  Vector cloneList = new Vector();
  EventListenerList listenerList = new EventListenerList();

  public synchronized void setOnline( boolean val ) throws IOException {
    setOnline( val, true );
  }

  /**
   * Opens or closes the link. Opening runs the setup exchange and, when auto-caching applies,
   * fetches every table; closing goes through closePorts. The return value is eos, which is null
   * after a close. autoCache is decided on entry, so it is always off while a file is loaded.
   */
  public synchronized ECUCmdOutputStream setOnline( boolean val, boolean doAutoCache ) throws IOException {
    boolean autoCache = Environment.getAutoECUCache() && !loadedData;

    ECUCmd cmd;
    String commPortStr;
    boolean sent;
    int i;

    // The open path runs only when going online with nothing open. Asking for online while already
    // open does no I/O, apart from the doFetch case at the end.
    if (val && !isOpen()) {
      commPortStr = Environment.getPortID();
      if (commPortStr == null)  throw new IOException( "Unable to find a valid CommPort" );

      // A purely numeric port ID such as 5000 is taken as a TCP port on localhost. Any other
      // string, such as a device name, is looked up as a serial port.
      int portNum = -1;
      try{ portNum = Integer.parseInt( commPortStr ); }
      catch (NumberFormatException e) { portNum = -1; }

      if (portNum != -1) openSocket( portNum );
      else {
        CommPortIdentifier commPortID = null;
        // Any failure of the lookup, including errors thrown by the native serial library, is
        // rethrown as an IOException that carries only its text.
        try   { commPortID = CommPortIdentifier.getPortIdentifier( commPortStr ); }
        catch (Throwable e) { throw new IOException( e.toString() ); }
        openCommPort( commPortID );
      }
      boolean allGood = false;
      try {
        //request ecu id, serial number and capabilities
        cmd = new ECUCmd(ECUCmd.SETUPID);
        sent = false;
        for (i = 0; !sent && i < 3; i++) {
          try {
            cmd = eos.writeCmd( cmd, false );
            sent = true;
          }
          catch (Throwable e) {
            // sleep with a max of 2 sec
            try { Thread.sleep((long)(2000 * Math.random())); }
            catch (Throwable _e) { }
          }
        }

        // just one more try?
        if (!sent) cmd = eos.writeCmd( cmd, false );

        if (cmd == null) throw new IOException( "No response received from setup" );
        int len = cmd.getLength();
        if (len < 1) throw new IOException( "Invalid response received from setup" );
        // Reply layout: byte 0 is the ECU ID, bytes 1 and 2 are the serial (high byte then low
        // byte), and each later byte is one capability ID. For example, bytes 0x01 and 0x02 give
        // serial 258.
        ecuID = cmd.getData(0);
        serialNum = cmd.getData(1) * 256 + cmd.getData(2);
        int capID;
        // Capability IDs map to consecutive locations counted from the ECU's option start, one
        // location per reply byte. With IDs 1 then 3 at indices 3 and 4, fuelTblAddr becomes start
        // and fanCtlAddr becomes start+1. An unknown ID matches no case but still advances
        // locOffset. Bits are only ORed in here, and only closePorts clears them.
        int locOffset = ECUMap.getOptLocStart(ecuID);
        for (i = 3; i < len; i++,locOffset++) {
          capID = cmd.getData( i );
          switch (capID) {
            case FUEL_TABLE_V1_CAPABILITY_ID:
              capabilities |= FUEL_TABLE_V1_CAPABILITY_MASK;
              fuelTblAddr = locOffset;
              break;
            case IGN_TABLE_V1_CAPABILITY_ID:
              capabilities |= IGN_TABLE_V1_CAPABILITY_MASK;
              ignAdvTblAddr = locOffset;
              break;
            case FAN_CONTROL_V1_CAPABILITY_ID:
              capabilities |= FAN_CONTROL_V1_CAPABILITY_MASK;
              fanCtlAddr = locOffset;
              break;
            case RPM_CONTROL_V1_CAPABILITY_ID:
              capabilities |= RPM_CONTROL_V1_CAPABILITY_MASK;
              rpmTblAddr = locOffset;
              break;
            case RPM_CONTROL_V2_CAPABILITY_ID:
              capabilities |= RPM_CONTROL_V2_CAPABILITY_MASK;
              rpmTblAddr = locOffset;
              break;
            case MISC_TOOLS_V1_CAPABILITY_ID:
              capabilities |= MISC_TOOLS_V1_CAPABILITY_MASK;
              miscToolsAddr = locOffset;
              break;
            case MISC_TOOLS_V2_CAPABILITY_ID:
              capabilities |= MISC_TOOLS_V2_CAPABILITY_MASK;
              miscToolsAddr = locOffset;
              break;
            case MAF_COMP_V1_CAPABILITY_ID:
              capabilities |= MAF_COMP_V1_CAPABILITY_MASK;
              mafCompTblAddr = locOffset;
              break;
            case MAF_COMP_V2_CAPABILITY_ID:
              capabilities |= MAF_COMP_V2_CAPABILITY_MASK;
              mafCompTblAddr = locOffset;
              break;
            case ALS_V1_CAPABILITY_ID:
              capabilities |= ALS_V1_CAPABILITY_MASK;
              alsTblAddr = locOffset;
              break;
            case SPEED_DENSITY_V1_CAPABILITY_ID:
              capabilities |= SPEED_DENSITY_V1_CAPABILITY_MASK;
              sdTblAddr = locOffset;
              break;
            case DASH_V1_CAPABILITY_ID:
              capabilities |= DASH_V1_CAPABILITY_MASK;
              dashTblAddr = locOffset;
              break;
            case TPS_V1_CAPABILITY_ID:
              capabilities |= TPS_V1_CAPABILITY_MASK;
              tpsTblAddr = locOffset;
              break;
            case MISC_BITS_V1_CAPABILITY_ID:
              capabilities |= MISC_BITS_V1_CAPABILITY_MASK;
              fanCtlAddr = locOffset;
              break;
            case MISC_BITS_V2_CAPABILITY_ID:
              capabilities |= MISC_BITS_V2_CAPABILITY_MASK;
              fanCtlAddr = locOffset;
              break;
            case KNOCK_V1_CAPABILITY_ID:
              capabilities |= KNOCK_V1_CAPABILITY_MASK;
              knockTblAddr = locOffset;
              break;
            case N2O_V1_CAPABILITY_ID:
              capabilities |= N2O_V1_CAPABILITY_MASK;
              n2oTblAddr = locOffset;
              break;
            case N2O_V2_CAPABILITY_ID:
              capabilities |= N2O_V2_CAPABILITY_MASK;
              n2oTblAddr = locOffset;
              break;
          }
        }

        // Runs inside the try, so a failed fetch also counts as a failed setup and closes the
        // link.
        if (autoCache) fetchAll();
        allGood = true;
      }
      finally {
        // Any exception from opening streams, from setup or from fetching leaves allGood false.
        // The half-open link is then torn down before the exception continues to the caller.
        if (!allGood) closePorts();
      }
      // ONLINE is fired only after a complete setup. OFFLINE comes from closePorts.
      fireECUEvent(ECUEvent.ONLINE);
    }
    else if (!val && isOpen()) {
      closePorts();
    }
    // Covers the case where the link was already open. After resetLoadedData sets doFetch, the
    // next setOnline(true) reloads the live tables. On a fresh open, the fetchAll above has
    // already cleared doFetch, so this does not fetch twice.
    if (val && doFetch && autoCache) fetchAll();

    return eos;
  }

  public void fetchAll() throws IOException {
    // Cleared before setOnline(true) so that the nested setOnline sees doFetch false and does not
    // call fetchAll again.
    doFetch = false;
    setOnline(true);
    // Walks all 32 int bits in turn until the shift overflows to 0, skipping bits the ECU lacks.
    // Paired versions such as MAF V1 and V2 share one getter, which reads whichever layout is
    // present. When no file is loaded, each getter stores what it reads, so a second matching bit
    // in the same group hits the cache.
    for (int bit = FUEL_TABLE_V1_CAPABILITY_MASK; bit != 0; bit <<= 1) {
      if (!hasECUCapability(bit)) {
        continue;
      }
      switch (bit) {
        case FUEL_TABLE_V1_CAPABILITY_MASK: {
          getFuelTable();
          break;
        }
        case IGN_TABLE_V1_CAPABILITY_MASK: {
          getIgnAdvTable();
          break;
        }
        case MAF_COMP_V1_CAPABILITY_MASK:
        case MAF_COMP_V2_CAPABILITY_MASK: {
          getMAFCompTable();
          break;
        }
        case SPEED_DENSITY_V1_CAPABILITY_MASK: {
          getSDTable();
          break;
        }
        case MISC_BITS_V1_CAPABILITY_MASK:
        case MISC_BITS_V2_CAPABILITY_MASK:
        case FAN_CONTROL_V1_CAPABILITY_MASK: {
          getFanControlBits();
          break;
        }
        case RPM_CONTROL_V1_CAPABILITY_MASK:
        case RPM_CONTROL_V2_CAPABILITY_MASK: {
          getRPMTable();
          break;
        }
        case TPS_V1_CAPABILITY_MASK: {
          getTPSTable();
          break;
        }
        case KNOCK_V1_CAPABILITY_MASK: {
          getKnockTable();
          break;
        }
        case N2O_V1_CAPABILITY_MASK:
        case N2O_V2_CAPABILITY_MASK: {
          getN2OTable();
          break;
        }
        case ALS_V1_CAPABILITY_MASK: {
          getALSTable();
          break;
        }
        case DASH_V1_CAPABILITY_MASK: {
          getDashTable();
          break;
        }
        case MISC_TOOLS_V1_CAPABILITY_MASK:
        case MISC_TOOLS_V2_CAPABILITY_MASK: {
          getMiscTools();
          break;
        }
      }
    }
  }

  /**
   * The finally block always clears the references, resets the capabilities and fires OFFLINE,
   * even if one of the closes throws. Caches survive only when a file is loaded.
   */
  void closePorts() throws IOException {
    // Socket input and output are shut down before the socket is closed, and the input reader is
    // asked to stop before its stream is closed. A failing close skips the later closes in this
    // try, but the finally below still drops every reference.
    try {
      if (socket != null) {
        socket.shutdownInput();
        socket.shutdownOutput();
        socket.close();
      }
      if (eis != null) {
        eis.requestStop();
        eis.close();
      }
      if (eos != null) eos.close();
      if (port != null) port.close();
    }
    finally {
      port = null;
      socket = null;
      eis = null;
      eos = null;
      resetECUCapabilities();
      fireECUEvent(ECUEvent.OFFLINE);
    }
  }

  /**
   * Clears the live identity and every table address. Caches are kept only while a file is loaded,
   * because then they hold the file's tables rather than data read from this ECU.
   */
  protected void resetECUCapabilities() {
    capabilities = NULL_CAPABILITY_MASK;
    ecuID = 0;
    serialNum = NULL_SERIAL_NUM;
    if (!loadedData) resetCacheTables();
    ignAdvTblAddr = -1;
    fuelTblAddr = -1;
    fanCtlAddr = -1;
    rpmTblAddr = -1;
    miscToolsAddr = -1;
    mafCompTblAddr = -1;
    alsTblAddr = -1;
    sdTblAddr = -1;
    tempTblAddr = -1;
    dashTblAddr = -1;
    tpsTblAddr = -1;
    knockTblAddr = -1;
    n2oTblAddr = -1;
  }

  protected void resetCacheTables() {
    cachedIgnAdvTable = null;
    cachedFuelTable = null;
    cachedMAFCompTable = null;
    cachedSDTable = null;
    cachedFanBits = -1;
    cachedRPMTable = null;
    cachedTPSTable = null;
    cachedKnockTable = null;
    cachedN2OTable = null;
    cachedALSTable = null;
    cachedDashTable = null;
    cachedMiscTools = null;
  }

  /**
   * Leaves file mode. Caches are cleared only if they held file data, so live caches survive.
   * doFetch is then set so the next online access with auto-caching reloads from the ECU.
   */
  public void resetLoadedData() {
    if (isLoadedData()) {
      resetCacheTables();
    }
    loaded_versionInd = LATEST_VERSION_IND;
    loaded_capabilities = NULL_CAPABILITY_MASK;
    loaded_ecuID = 0;
    loaded_serialNum = NULL_SERIAL_NUM;
    loadedData = false;
    doFetch = true;
    fireECUEvent(ECUEvent.RESETDATA);
  }

  /**
   * Returns a fresh array so callers cannot change the cached one. A null input yields an empty
   * array rather than null.
   */
  static int[] makeCopy(int[] copyMe) {
    int[] retVal = null;
    if (copyMe == null) {
      retVal = new int[0];
    }
    else {
      retVal = new int[copyMe.length];
      System.arraycopy(copyMe, 0, retVal, 0, copyMe.length);
    }
    return retVal;
  }

  /**
   * Unlike checkReadCapability, this never opens the link and ignores loaded data, so it returns
   * false whenever the link is closed.
   */
  protected boolean hasFuelTable() {
    return isOpen() && ((capabilities & FUEL_TABLE_V1_CAPABILITY_MASK) != 0);
  }

  /**
   * Shared getter pattern: capability check, then a cache hit or an ECU read, then a copy out. The
   * finally stores the read result in the cache unless a file is loaded, so file data is never
   * overwritten. If the read throws, retVal is still null and the cache stays empty.
   */
  public int[] getFuelTable() throws IOException {
    checkReadCapability(FUEL_TABLE_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedFuelTable != null) {
        retVal = cachedFuelTable;
      }
      else {
        retVal = _getFuelTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedFuelTable = retVal;
      }
    }
  }

  /**
   * Returns true only when a write can be skipped: not in file mode, both arrays present, and
   * every element equal. With a file loaded it always returns false, so writes always reach the
   * ECU. A null cache or a null new table means no skip, and unequal lengths throw.
   */
  boolean checkSameCache(int[] left, int[] right) throws IOException {
    // don't allow write to take place if things already set
    if (loadedData) return false;
    if (left == null || right == null) return false;
    if (left.length != right.length) throw new IOException( "Internal error: Table size mismatch" );
    boolean same = true;
    for (int i = 0; same && i < left.length; i++) {
      same = ((left[i] == right[i]));
    }
    return same;
  }

  /**
   * The cache is replaced by a copy only after _setFuelTable succeeds. If the write throws,
   * newCache is still null and the finally empties the cache, so the next get rereads the ECU
   * instead of trusting a table that may be half written.
   */
  public void setFuelTable(int[] newTable) throws IOException {
    checkWriteCapability(FUEL_TABLE_V1_CAPABILITY_MASK);
    if ( checkSameCache( cachedFuelTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setFuelTable(newTable);
      newCache = makeCopy(newTable);
      return;
    }
    finally {
      if (!loadedData) cachedFuelTable = newCache;
    }
  }

  /**
   * Reads 19 bytes and ignores byte 0. Bytes 1 to 16 become signed values by subtracting 128, and
   * bytes 17 and 18 are kept as they are. For example, raw 140 gives 12 and raw 100 gives -28.
   */
  protected int[] _getFuelTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & FUEL_TABLE_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(fuelTblAddr, 19);
      retVal = new int[18];
      for (int i = 0; i < 16; i++) {
        retVal[i] = ((Integer)(values.elementAt(i + 1))).intValue() - 128;
      }
      retVal[16] = ((Integer)(values.elementAt(17))).intValue();
      retVal[17] = ((Integer)(values.elementAt(18))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: Fuel Table" );
    }
    return retVal;
  }

  protected void _setFuelTable(int[] newTable) throws IOException {
    setOnline(true);
    if ((capabilities & FUEL_TABLE_V1_CAPABILITY_MASK) != 0) {
      if (newTable.length != 18) throw new IOException( "Internal error: invalid fuel table" );
      Vector values = new Vector(19);
      // Byte 0 is written as 128. Entries 0 to 15 are shifted back by +128, so 12 goes out as 140
      // and reads back as 12.
      values.addElement(new Integer(128));
      for (int i = 0; i < 16; i++) {
        values.addElement(new Integer(newTable[i] + 128));
      }
      values.addElement(new Integer(newTable[16]));
      values.addElement(new Integer(newTable[17]));
      setLocs(fuelTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: Fuel Table" );
    }
  }

  protected boolean hasIgnAdvTable() {
    return isOpen() && ((capabilities & IGN_TABLE_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getIgnAdvTable() throws IOException {
    checkReadCapability(IGN_TABLE_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedIgnAdvTable != null) {
        retVal = cachedIgnAdvTable;
      }
      else {
        retVal = _getIgnAdvTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedIgnAdvTable = retVal;
      }
    }
  }

  public void setIgnAdvTable(int[] newTable) throws IOException {
    checkWriteCapability(IGN_TABLE_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedIgnAdvTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setIgnAdvTable(newTable);
      newCache = makeCopy(newTable);
      return;
    }
    finally {
      if (!loadedData) cachedIgnAdvTable = newCache;
    }
  }

  /**
   * Uses the same layout as the first 17 bytes of the fuel table: byte 0 is skipped and 16 values
   * are offset by 128.
   */
  protected int[] _getIgnAdvTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & IGN_TABLE_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(ignAdvTblAddr, 17);
      retVal = new int[16];
      for (int i = 0; i < 16; i++) {
        retVal[i] = ((Integer)(values.elementAt(i + 1))).intValue() - 128;
      }
    }
    else {
      throw new IOException( "Unsupported operation: Ignition Advance Table" );
    }
    return retVal;
  }

  protected void _setIgnAdvTable(int[] newTable) throws IOException {
    setOnline(true);
    if ((capabilities & IGN_TABLE_V1_CAPABILITY_MASK) != 0) {
      if (newTable.length != 16) throw new IOException( "Internal error: invalid ignAdv table" );
      Vector values = new Vector(17);
      values.addElement(new Integer(128));
      for (int i = 0; i < 16; i++) {
        values.addElement(new Integer(newTable[i] + 128));
      }
      setLocs(ignAdvTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: Ignition Advance Table" );
    }
  }

  protected boolean hasMAFComp() {
    return isOpen() &&
           (   ((capabilities & MAF_COMP_V1_CAPABILITY_MASK) != 0)
             ||
             ((capabilities & MAF_COMP_V2_CAPABILITY_MASK) != 0)
           );
  }

  public int[] getMAFCompTable() throws IOException {
    checkReadCapability( MAF_COMP_V1_CAPABILITY_MASK | MAF_COMP_V2_CAPABILITY_MASK );
    int[] retVal = null;
    try {
      if (cachedMAFCompTable != null) {
        retVal = cachedMAFCompTable;
      }
      else {
        retVal = _getMAFCompTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedMAFCompTable = retVal;
      }
    }
  }

  public void setMAFCompTable(int[] newTable) throws IOException {
    checkWriteCapability( MAF_COMP_V1_CAPABILITY_MASK | MAF_COMP_V2_CAPABILITY_MASK );
    if ( checkSameCache( cachedMAFCompTable, newTable ) ) return;
    int[] newCache = null;
    try {
      _setMAFCompTable(newTable);
      newCache = makeCopy(newTable);
      return;
    }
    finally {
      if (!loadedData) cachedMAFCompTable = newCache;
    }
  }

  /**
   * V1 is 9 bytes, all offset by 128. V2 adds a tenth byte that is kept raw. The V1 branch is
   * tested first, so an ECU reporting both versions is read with the V1 layout.
   */
  protected int[] _getMAFCompTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & MAF_COMP_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(mafCompTblAddr, 9);
      retVal = new int[9];
      for (int i = 0; i < 9; i++) {
        retVal[i] = ((Integer)(values.elementAt(i))).intValue() - 128;
      }
    }
    else if ((capabilities & MAF_COMP_V2_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(mafCompTblAddr, 10);
      retVal = new int[10];
      for (int i = 0; i < 9; i++) {
        retVal[i] = ((Integer)(values.elementAt(i))).intValue() - 128;
      }
      retVal[9] = ((Integer)(values.elementAt(9))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: MAF Comp Table" );
    }
    return retVal;
  }

  /**
   * The table length must match the live ECU's layout: 9 for V1, 10 for V2. checkWriteCapability
   * has already ensured that a loaded table's version matches the ECU's.
   */
  protected void _setMAFCompTable(int[] newTable) throws IOException {
    setOnline(true);
    if ((capabilities & MAF_COMP_V1_CAPABILITY_MASK) != 0) {
      if (newTable.length != 9) throw new IOException( "Internal error: invalid MAF Comp table" );
      Vector values = new Vector(9);
      for (int i = 0; i < 9; i++) {
        values.addElement(new Integer(newTable[i] + 128));
      }
      setLocs(mafCompTblAddr, values);
    }
    else if ((capabilities & MAF_COMP_V2_CAPABILITY_MASK) != 0) {
      if (newTable.length != 10) throw new IOException( "Internal error: invalid MAF Comp table" );
      Vector values = new Vector(10);
      for (int i = 0; i < 9; i++) {
        values.addElement(new Integer(newTable[i] + 128));
      }
      values.addElement(new Integer(newTable[9]));
      setLocs(mafCompTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: MAF Comp Table" );
    }
  }

  protected boolean hasSD() {
    return isOpen() && ((capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getSDTable() throws IOException {
    checkReadCapability(SPEED_DENSITY_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedSDTable != null) {
        retVal = cachedSDTable;
      }
      else {
        retVal = _getSDTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedSDTable = retVal;
      }
    }
  }

  public void setSDTable(int[] newTable) throws IOException {
    checkWriteCapability(SPEED_DENSITY_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedSDTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setSDTable(newTable);
      newCache = makeCopy(newTable);
      return;
    }
    finally {
      if (!loadedData) cachedSDTable = newCache;
    }
  }

  /**
   * 20 bytes: the first 17 are offset by 128 and the last three are raw. For example, raw 128 at
   * index 0 gives 0, and raw 200 at index 18 stays 200.
   */
  protected int[] _getSDTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(sdTblAddr, 20);
      retVal = new int[20];
      int i;
      for (i = 0; i < 17; i++) {
        retVal[i] = ((Integer)(values.elementAt(i))).intValue() - 128;
      }
      for (; i < 20; i++) {
        retVal[i] = ((Integer)(values.elementAt(i))).intValue();
      }
    }
    else {
      throw new IOException( "Unsupported operation: SD Table" );
    }
    return retVal;
  }

  protected void _setSDTable(int[] newTable) throws IOException {
    setOnline(true);
    if ((capabilities & SPEED_DENSITY_V1_CAPABILITY_MASK) != 0) {
      if (newTable.length != 20) throw new IOException( "Internal error: invalid SD table" );
      Vector values = new Vector(20);
      int i;
      for (i = 0; i < 17; i++) {
        values.addElement(new Integer(newTable[i] + 128));
      }
      for (; i < 20; i++) {
        values.addElement(new Integer(newTable[i]));
      }
      setLocs(sdTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: SD Table" );
    }
  }

  protected boolean hasMiscBitsControl() {
    return isOpen() &&
           (((capabilities & MISC_BITS_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & MISC_BITS_V2_CAPABILITY_MASK) != 0));

  }

  /**
   * Misc bits and fan control share the one byte at fanCtlAddr, so these methods delegate to the
   * fan methods and share cachedFanBits.
   */
  public int getMiscBitsControl() throws IOException {
    return getFanControlBits();
  }

  public void setMiscBitsControl(int val) throws IOException {
    setFanControlBits(val);
  }

  protected boolean hasFanControl() {
    return isOpen() &&
           (((capabilities & FAN_CONTROL_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & MISC_BITS_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & MISC_BITS_V2_CAPABILITY_MASK) != 0));
  }

  public int getFanControlBits() throws IOException {
    return getFanControlBits(true);
  }

  /**
   * With useLoaded false and a file loaded, the cache is bypassed and the live ECU byte is read,
   * and the result is not stored because the cache belongs to the file. checkReadCapability still
   * uses the file's bits in that case, so the file must list the capability.
   */
  public int getFanControlBits(boolean useLoaded) throws IOException {
    boolean useCache = true;
    if (loadedData && !useLoaded) useCache = false;
    checkReadCapability( FAN_CONTROL_V1_CAPABILITY_MASK |
                         MISC_BITS_V1_CAPABILITY_MASK |
                         MISC_BITS_V2_CAPABILITY_MASK
                       );
    int retVal = -1;
    try {
      if (useCache && cachedFanBits != -1) {
        retVal = cachedFanBits;
      }
      else {
        retVal = _getFanControlBits();
      }
      return retVal;
    }
    finally {
      if (!loadedData && useCache) cachedFanBits = retVal;
    }
  }

  public void setFanControlBits(int newVal) throws IOException {
    checkWriteCapability( FAN_CONTROL_V1_CAPABILITY_MASK |
                          MISC_BITS_V1_CAPABILITY_MASK |
                          MISC_BITS_V2_CAPABILITY_MASK
                        );
    // Only in live mode can an unchanged value skip the write. If the write throws, newCache stays
    // -1 and the finally marks the cache empty.
    if (!loadedData && (cachedFanBits == newVal)) return;
    int newCache = -1;
    try {
      _setFanControlBits(newVal);
      newCache = newVal;
      return;
    }
    finally {
      if (!loadedData) cachedFanBits = newCache;
    }
  }

  protected int _getFanControlBits() throws IOException {
    setOnline(true);
    int retVal = -1;
    if ((capabilities & FAN_CONTROL_V1_CAPABILITY_MASK) != 0 ||
        (capabilities & MISC_BITS_V1_CAPABILITY_MASK) != 0 ||
        (capabilities & MISC_BITS_V2_CAPABILITY_MASK) != 0
       ) {
      retVal = getLoc8(fanCtlAddr);
    }
    else {
      throw new IOException( "Unsupported operation: Fan Control" );
    }
    return retVal;
  }

  protected void _setFanControlBits(int newVal) throws IOException {
    setOnline(true);
    if ((capabilities & FAN_CONTROL_V1_CAPABILITY_MASK) != 0 ||
        (capabilities & MISC_BITS_V1_CAPABILITY_MASK) != 0 ||
        (capabilities & MISC_BITS_V2_CAPABILITY_MASK) != 0
       ) {
      setLoc8(fanCtlAddr, newVal);
    }
    else {
      throw new IOException( "Unsupported operation: Fan Control" );
    }
  }

  protected boolean hasRPMTable() {
    return isOpen() &&
           (((capabilities & RPM_CONTROL_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & RPM_CONTROL_V2_CAPABILITY_MASK) != 0));
  }

  public int[] getRPMTable() throws IOException {
    checkReadCapability( RPM_CONTROL_V1_CAPABILITY_MASK |
                         RPM_CONTROL_V2_CAPABILITY_MASK
                       );
    int[] retVal = null;
    try {
      if (cachedRPMTable != null) {
        retVal = cachedRPMTable;
      }
      else {
        retVal = _getRPMTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedRPMTable = retVal;
      }
    }
  }

  /**
   * Unlike the fuel, ignition, MAF and SD setters, this keeps a reference to the caller's array
   * rather than a copy. Changing that array afterwards changes the cached table too. The dash,
   * TPS, knock, N2O, ALS and misc-tools setters behave the same way.
   */
  public void setRPMTable(int[] newTable) throws IOException {
    checkWriteCapability( RPM_CONTROL_V1_CAPABILITY_MASK |
                          RPM_CONTROL_V2_CAPABILITY_MASK
                        );
    if ( checkSameCache(cachedRPMTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setRPMTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedRPMTable = newCache;
    }
  }

  /**
   * Five bytes. Byte 0 is scaled by 8, and bytes 1-2 and 3-4 are 16-bit high-low counts turned
   * into rates as 3750000 / count. For example, bytes 100, 0x0E, 0xA6 give 800 and 3750000 / 3750
   * = 1000. A zero count divides to float infinity, which the int cast turns into
   * Integer.MAX_VALUE.
   */
  protected int[] _getRPMTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & RPM_CONTROL_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(rpmTblAddr, 5);
      retVal = new int[3];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue() * 256 + ((Integer)(values.elementAt(2))).intValue();
      retVal[2] = ((Integer)(values.elementAt(3))).intValue() * 256 + ((Integer)(values.elementAt(4))).intValue();
      retVal[0] *= 8;
      retVal[1] = (int)(3750000.0f / retVal[1]);
      retVal[2] = (int)(3750000.0f / retVal[2]);
    }
    else if ((capabilities & RPM_CONTROL_V2_CAPABILITY_MASK) != 0) {
      // Nine bytes: three 16-bit counts followed by two raw bytes. The +0.5 rounds to the nearest
      // integer, so a count of 3749 gives 1000.27 and then 1000.
      Vector values = getLocs(rpmTblAddr, 9);
      retVal = new int[6];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue() * 256 + ((Integer)(values.elementAt(2))).intValue();
      retVal[2] = ((Integer)(values.elementAt(3))).intValue() * 256 + ((Integer)(values.elementAt(4))).intValue();
      retVal[3] = ((Integer)(values.elementAt(5))).intValue() * 256 + ((Integer)(values.elementAt(6))).intValue();
      retVal[4] = ((Integer)(values.elementAt(7))).intValue();
      retVal[5] = ((Integer)(values.elementAt(8))).intValue();
      retVal[0] *= 8;
      retVal[1] = (int)((3750000.0f / retVal[1]) + 0.5f);
      retVal[2] = (int)((3750000.0f / retVal[2]) + 0.5f);
      retVal[3] = (int)((3750000.0f / retVal[3]) + 0.5f);
    }
    else {
      throw new IOException( "Unsupported operation: RPM Table" );
    }
    return retVal;
  }

  /**
   * Inverse of the read. Value 0 is divided by 8 with truncation, so 805 is stored as 100 and
   * reads back as 800. Each rate becomes 3750000 / rate and is split into high and low bytes, so
   * 1000 goes out as 0x0E, 0xA6. The V1 branch truncates where V2 rounds.
   */
  protected void _setRPMTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & RPM_CONTROL_V1_CAPABILITY_MASK) != 0) {
      int[] newTable = new int[3];
      newTable[0] = srcTable[0] / 8;
      newTable[1] = (int)(3750000.0f / srcTable[1]);
      newTable[2] = (int)(3750000.0f / srcTable[2]);
      Vector values = new Vector(5);
      values.addElement(new Integer((newTable[0] & 0xff)));
      values.addElement(new Integer(((newTable[1] & 0xff00) >>> 8)));
      values.addElement(new Integer((newTable[1] & 0xff)));
      values.addElement(new Integer(((newTable[2] & 0xff00) >>> 8)));
      values.addElement(new Integer((newTable[2] & 0xff)));
      setLocs(rpmTblAddr, values);
    }
    else if ((capabilities & RPM_CONTROL_V2_CAPABILITY_MASK) != 0) {
      int[] newTable = new int[6];
      newTable[0] = srcTable[0] / 8;
      newTable[1] = (int)((3750000.0f / srcTable[1]) + 0.5f);
      newTable[2] = (int)((3750000.0f / srcTable[2]) + 0.5f);
      newTable[3] = (int)((3750000.0f / srcTable[3]) + 0.5f);
      newTable[4] = srcTable[4];
      newTable[5] = srcTable[5];
      Vector values = new Vector(8);
      values.addElement(new Integer((newTable[0] & 0xff)));
      values.addElement(new Integer(((newTable[1] & 0xff00) >>> 8)));
      values.addElement(new Integer((newTable[1] & 0xff)));
      values.addElement(new Integer(((newTable[2] & 0xff00) >>> 8)));
      values.addElement(new Integer((newTable[2] & 0xff)));
      values.addElement(new Integer(((newTable[3] & 0xff00) >>> 8)));
      values.addElement(new Integer((newTable[3] & 0xff)));
      values.addElement(new Integer((newTable[4] & 0xff)));
      values.addElement(new Integer((newTable[5] & 0xff)));
      setLocs(rpmTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: RPM Table" );
    }
  }

  protected boolean hasDashTable() {
    return isOpen() && ((capabilities & DASH_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getDashTable() throws IOException {
    checkReadCapability(DASH_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedDashTable != null) {
        retVal = cachedDashTable;
      }
      else {
        retVal = _getDashTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedDashTable = retVal;
      }
    }
  }

  public void setDashTable(int[] newTable) throws IOException {
    checkWriteCapability(DASH_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedDashTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setDashTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedDashTable = newCache;
    }
  }

  /**
   * Eight bytes become six values. Bytes 1-2 and 3-4 are 16-bit high-low pairs and the rest are
   * raw, so 0x01, 0xF4 gives 500.
   */
  protected int[] _getDashTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & DASH_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(dashTblAddr, 8);
      retVal = new int[6];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue() * 256 + ((Integer)(values.elementAt(2))).intValue();
      retVal[2] = ((Integer)(values.elementAt(3))).intValue() * 256 + ((Integer)(values.elementAt(4))).intValue();
      retVal[3] = ((Integer)(values.elementAt(5))).intValue();
      retVal[4] = ((Integer)(values.elementAt(6))).intValue();
      retVal[5] = ((Integer)(values.elementAt(7))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: Dash Table" );
    }
    return retVal;
  }

  /**
   * srcTable needs at least six entries. Each entry is masked to the bytes it occupies, so 70000
   * in a 16-bit slot is sent as 70000 & 0xFFFF = 4464.
   */
  protected void _setDashTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & DASH_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(8);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer(((srcTable[1] & 0xff00) >>> 8)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      values.addElement(new Integer(((srcTable[2] & 0xff00) >>> 8)));
      values.addElement(new Integer((srcTable[2] & 0xff)));
      values.addElement(new Integer((srcTable[3] & 0xff)));
      values.addElement(new Integer((srcTable[4] & 0xff)));
      values.addElement(new Integer((srcTable[5] & 0xff)));
      setLocs(dashTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: Dash Table" );
    }
  }

  protected boolean hasTPSTable() {
    return isOpen() && ((capabilities & TPS_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getTPSTable() throws IOException {
    checkReadCapability(TPS_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedTPSTable != null) {
        retVal = cachedTPSTable;
      }
      else {
        retVal = _getTPSTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedTPSTable = retVal;
      }
    }
  }

  public void setTPSTable(int[] newTable) throws IOException {
    checkWriteCapability(TPS_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedTPSTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setTPSTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedTPSTable = newCache;
    }
  }

  /**
   * Byte 0 is read as a signed byte and then negated: raw 250 becomes -6 and then 6, while raw 5
   * becomes -5. Byte 1 is offset by 128 and byte 2 is raw.
   */
  protected int[] _getTPSTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & TPS_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(tpsTblAddr, 3);
      retVal = new int[3];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      if (retVal[0] > 127) retVal[0] -= 256;
      retVal[0] = -retVal[0];
      retVal[1] = ((Integer)(values.elementAt(1))).intValue() - 128;
      retVal[2] = ((Integer)(values.elementAt(2))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: TPS Table" );
    }
    return retVal;
  }

  /**
   * Mirror of the read. A 6 in slot 0 goes out as -6 & 0xff = 250, and -3 in slot 1 goes out as
   * 125.
   */
  protected void _setTPSTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & TPS_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(3);
      values.addElement(new Integer((-srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] + 128) & 0xff));
      values.addElement(new Integer((srcTable[2] & 0xff)));
      setLocs(tpsTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: TPS Table" );
    }
  }

  protected boolean hasKnockTable() {
    return isOpen() && ((capabilities & KNOCK_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getKnockTable() throws IOException {
    checkReadCapability(KNOCK_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedKnockTable != null) {
        retVal = cachedKnockTable;
      }
      else {
        retVal = _getKnockTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedKnockTable = retVal;
      }
    }
  }

  public void setKnockTable(int[] newTable) throws IOException {
    checkWriteCapability(KNOCK_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedKnockTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setKnockTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedKnockTable = newCache;
    }
  }

  /**
   * Two raw bytes with no scaling; the setter masks each entry to a byte.
   */
  protected int[] _getKnockTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & KNOCK_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(knockTblAddr, 2);
      retVal = new int[2];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: Knock Table" );
    }
    return retVal;
  }

  protected void _setKnockTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & KNOCK_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(2);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      setLocs(knockTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: Knock Table" );
    }
  }

  protected boolean hasN2OTable() {
    return isOpen() &&
           (((capabilities & N2O_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & N2O_V2_CAPABILITY_MASK) != 0));
  }

  public int[] getN2OTable() throws IOException {
    return getN2OTable(true);
  }

  /**
   * Follows the same cache-bypass rule as getFanControlBits(boolean) when useLoaded is false with
   * a file loaded.
   */
  public int[] getN2OTable(boolean useLoaded) throws IOException {
    boolean useCache = true;
    if (loadedData && !useLoaded) useCache = false;
    checkReadCapability( N2O_V1_CAPABILITY_MASK |
                         N2O_V2_CAPABILITY_MASK
                       );
    int[] retVal = null;
    try {
      if (useCache && cachedN2OTable != null) {
        retVal = cachedN2OTable;
      }
      else {
        retVal = _getN2OTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData && useCache) cachedN2OTable = retVal;
    }
  }

  public void setN2OTable(int[] newTable) throws IOException {
    checkWriteCapability( N2O_V1_CAPABILITY_MASK |
                          N2O_V2_CAPABILITY_MASK
                        );
    if ( checkSameCache(cachedN2OTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setN2OTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedN2OTable = newCache;
    }
  }

  /**
   * V1 is six raw bytes and V2 is seven. The arrays differ in length, which is why
   * checkWriteCapability requires a loaded table's version to match the ECU's before it is
   * written.
   */
  protected int[] _getN2OTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & N2O_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(n2oTblAddr, 6);
      retVal = new int[6];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
      retVal[2] = ((Integer)(values.elementAt(2))).intValue();
      retVal[3] = ((Integer)(values.elementAt(3))).intValue();
      retVal[4] = ((Integer)(values.elementAt(4))).intValue();
      retVal[5] = ((Integer)(values.elementAt(5))).intValue();
    }
    else if ((capabilities & N2O_V2_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(n2oTblAddr, 7);
      retVal = new int[7];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
      retVal[2] = ((Integer)(values.elementAt(2))).intValue();
      retVal[3] = ((Integer)(values.elementAt(3))).intValue();
      retVal[4] = ((Integer)(values.elementAt(4))).intValue();
      retVal[5] = ((Integer)(values.elementAt(5))).intValue();
      retVal[6] = ((Integer)(values.elementAt(6))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: N2O Table" );
    }
    return retVal;
  }

  protected void _setN2OTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & N2O_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(6);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      values.addElement(new Integer((srcTable[2] & 0xff)));
      values.addElement(new Integer((srcTable[3] & 0xff)));
      values.addElement(new Integer((srcTable[4] & 0xff)));
      values.addElement(new Integer((srcTable[5] & 0xff)));
      setLocs(n2oTblAddr, values);
    }
    else if ((capabilities & N2O_V2_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(7);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      values.addElement(new Integer((srcTable[2] & 0xff)));
      values.addElement(new Integer((srcTable[3] & 0xff)));
      values.addElement(new Integer((srcTable[4] & 0xff)));
      values.addElement(new Integer((srcTable[5] & 0xff)));
      values.addElement(new Integer((srcTable[6] & 0xff)));
      setLocs(n2oTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: N2O Table" );
    }
  }

  protected boolean hasALSTable() {
    return isOpen() && ((capabilities & ALS_V1_CAPABILITY_MASK) != 0);
  }

  public int[] getALSTable() throws IOException {
    checkReadCapability(ALS_V1_CAPABILITY_MASK);
    int[] retVal = null;
    try {
      if (cachedALSTable != null) {
        retVal = cachedALSTable;
      }
      else {
        retVal = _getALSTable();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData) {
        cachedALSTable = retVal;
      }
    }
  }

  public void setALSTable(int[] newTable) throws IOException {
    checkWriteCapability(ALS_V1_CAPABILITY_MASK);
    if ( checkSameCache(cachedALSTable, newTable) ) return;
    int[] newCache = null;
    try {
      _setALSTable(newTable);
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedALSTable = newCache;
    }
  }

  /**
   * Seven bytes, all raw except index 2, which is offset by 128. The setter adds 128 back and
   * masks to a byte, so -10 is sent as 118.
   */
  protected int[] _getALSTable() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & ALS_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(alsTblAddr, 7);
      retVal = new int[7];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
      retVal[2] = ((Integer)(values.elementAt(2))).intValue() - 128;
      retVal[3] = ((Integer)(values.elementAt(3))).intValue();
      retVal[4] = ((Integer)(values.elementAt(4))).intValue();
      retVal[5] = ((Integer)(values.elementAt(5))).intValue();
      retVal[6] = ((Integer)(values.elementAt(6))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: ALS Table" );
    }
    return retVal;
  }

  protected void _setALSTable(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & ALS_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(7);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      values.addElement(new Integer((srcTable[2] + 128) & 0xff));
      values.addElement(new Integer((srcTable[3] & 0xff)));
      values.addElement(new Integer((srcTable[4] & 0xff)));
      values.addElement(new Integer((srcTable[5] & 0xff)));
      values.addElement(new Integer((srcTable[6] & 0xff)));
      setLocs(alsTblAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: ALS Table" );
    }
  }

  protected boolean hasMiscTools() {
    return isOpen() &&
           (((capabilities & MISC_TOOLS_V1_CAPABILITY_MASK) != 0) ||
            ((capabilities & MISC_TOOLS_V2_CAPABILITY_MASK) != 0));
  }

  public int[] getMiscTools() throws IOException {
    return getMiscTools(true);
  }

  /**
   * Follows the same cache-bypass rule as getFanControlBits(boolean) when useLoaded is false with
   * a file loaded.
   */
  public int[] getMiscTools(boolean useLoaded) throws IOException {
    boolean useCache = true;
    if (loadedData && !useLoaded) useCache = false;
    checkReadCapability( MISC_TOOLS_V1_CAPABILITY_MASK |
                         MISC_TOOLS_V2_CAPABILITY_MASK
                       );
    int[] retVal = null;
    try {
      if (useCache && cachedMiscTools != null) {
        retVal = cachedMiscTools;
      }
      else {
        retVal = _getMiscTools();
      }
      return makeCopy(retVal);
    }
    finally {
      if (!loadedData && useCache) cachedMiscTools = retVal;
    }
  }

  public void setMiscTools(int[] newTable) throws IOException {
    checkWriteCapability( MISC_TOOLS_V1_CAPABILITY_MASK |
                          MISC_TOOLS_V2_CAPABILITY_MASK
                        );
    // For V2 the caller's array is changed in place and must have at least three entries. With a
    // live cache of [5, x, 0] and a new table of [0, x, 0], index 0 goes out as 0x80 while index 2
    // stays 0.
    if ((capabilities & MISC_TOOLS_V2_CAPABILITY_MASK) != 0) {
      // a zero value that is not already cached as zero is sent as 0x80
      if (newTable[0] == 0 &&
          (loadedData || cachedMiscTools == null || cachedMiscTools[0] != 0)) {
        newTable[0] = 0x80;
      }
      if (newTable[2] == 0 &&
          (loadedData || cachedMiscTools == null || cachedMiscTools[2] != 0)) {
        newTable[2] = 0x80;
      }
    }
    if ( checkSameCache(cachedMiscTools, newTable) ) return;
    int[] newCache = null;
    try {
      _setMiscTools(newTable);
      // After a successful write, an entry at index 0 or 2 with bit 7 set is turned back to 0
      // before caching, so a 0x80 sent above is cached as 0.
      if ((capabilities & MISC_TOOLS_V2_CAPABILITY_MASK) != 0) {
        if ((newTable[0] & 0x80) == 0x80) newTable[0] = 0;
        if ((newTable[2] & 0x80) == 0x80) newTable[2] = 0;
      }
      newCache = newTable;
      return;
    }
    finally {
      if (!loadedData) cachedMiscTools = newCache;
    }
  }

  /**
   * V1 reads two raw bytes and V2 reads three.
   */
  protected int[] _getMiscTools() throws IOException {
    setOnline(true);
    int[] retVal = null;
    if ((capabilities & MISC_TOOLS_V1_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(miscToolsAddr, 2);
      retVal = new int[2];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
    }
    else if ((capabilities & MISC_TOOLS_V2_CAPABILITY_MASK) != 0) {
      Vector values = getLocs(miscToolsAddr, 3);
      retVal = new int[3];
      retVal[0] = ((Integer)(values.elementAt(0))).intValue();
      retVal[1] = ((Integer)(values.elementAt(1))).intValue();
      retVal[2] = ((Integer)(values.elementAt(2))).intValue();
    }
    else {
      throw new IOException( "Unsupported operation: Misc Tools" );
    }
    return retVal;
  }

  protected void _setMiscTools(int[] srcTable) throws IOException {
    setOnline(true);
    if ((capabilities & MISC_TOOLS_V1_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(2);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      setLocs(miscToolsAddr, values);
    }
    else if ((capabilities & MISC_TOOLS_V2_CAPABILITY_MASK) != 0) {
      Vector values = new Vector(3);
      values.addElement(new Integer((srcTable[0] & 0xff)));
      values.addElement(new Integer((srcTable[1] & 0xff)));
      values.addElement(new Integer((srcTable[2] & 0xff)));
      setLocs(miscToolsAddr, values);
    }
    else {
      throw new IOException( "Unsupported operation: Misc Tools" );
    }
  }

  /**
   * Returns false when offline; otherwise it reports the input stream's own flag, which
   * setStreamState updates.
   */
  public boolean isStreaming() {
    if (eis != null) return eis.isStreaming();
    return false;
  }

  /**
   * Sends one SETLOCID command holding the start address and at most 32 byte values; any values
   * after the 32nd are not sent. The reply from writeCmd is not inspected.
   */
  public synchronized void setLocs(int loc, Vector valuesVec) throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.SETLOCID);
    cmd.addAddrBits(loc);
    Enumeration values = valuesVec.elements();
    int cnt;
    for (cnt = 0; cnt < 32 && values.hasMoreElements(); cnt++) {
      cmd.add8Bits(((Integer)(values.nextElement())).intValue());
    }
    eos.writeCmd(cmd, true);
  }

  public synchronized void setLoc8(int loc, int value) throws IOException {
    Vector values = new Vector(1);
    values.addElement(new Integer(value));
    setLocs(loc, values);
  }

  /**
   * Asks for length bytes starting at loc and returns every byte of the reply, however many there
   * are. A null reply gives an empty Vector, and the table decoders then throw
   * ArrayIndexOutOfBoundsException at their first elementAt.
   */
  public synchronized Vector getLocs(int loc, int length) throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.GETLOCID);
    cmd.addAddrBits(loc);
    cmd.add8Bits(length);
    ECUCmd reply = eos.writeCmd(cmd, true);
    if (reply == null) return new Vector();
    int len = reply.getLength();
    Vector vec = new Vector(len);
    for (int i = 0; i < len; i++) {
      vec.addElement(new Integer(reply.getData(i)));
    }
    return vec;
  }

  /**
   * If getLocs returns an empty Vector, elementAt(0) throws ArrayIndexOutOfBoundsException.
   */
  public synchronized int getLoc8(int loc) throws IOException {
    Vector values = getLocs(loc, 1);
    Integer integerVal = (Integer)values.elementAt(0);
    return integerVal.intValue();
  }

  /**
   * Sends up to 16 addresses in one SETTABLEID command; any further entries are not sent.
   */
  public synchronized void setTable(Vector addrsVec) throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.SETTABLEID);
    Enumeration addrs = addrsVec.elements();
    int cnt;
    for (cnt = 0; cnt < 16 && addrs.hasMoreElements(); cnt++) {
      cmd.addAddrBits(((Integer)(addrs.nextElement())).intValue());
    }
    eos.writeCmd(cmd, true);
  }

  /**
   * A decoded value above 0xff advances the index one extra step, so each such entry takes two
   * positions of the reply. A reply of length 4 holding one wide value followed by two narrow ones
   * yields three values.
   */
  public synchronized Vector getTable() throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.GETTABLEID);
    ECUCmd reply = eos.writeCmd(cmd, true);
    if (reply == null) return new Vector();
    int len = reply.getLength();
    int value;
    Vector vec = new Vector(len);
    for (int i = 0; i < len; i++) {
      value = reply.getAddrData(i);
      if (value > 0xff) i++;
      vec.addElement(new Integer(value));
    }
    return vec;
  }

  /**
   * Decodes the reply the same way as getTable.
   */
  public synchronized Vector getBase() throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.GETBASEID);
    ECUCmd reply = eos.writeCmd(cmd, true);
    if (reply == null) return new Vector();
    int len = reply.getLength();
    int value;
    Vector vec = new Vector(len);
    for (int i = 0; i < len; i++) {
      value = reply.getAddrData(i);
      if (value > 0xff) i++;
      vec.addElement(new Integer(value));
    }
    return vec;
  }

  /**
   * Turning streaming off gets three attempts plus a final one whose exception propagates; turning
   * it on gets one attempt plus the final one. The STREAM event fires before eis is switched, and
   * if the final attempt throws, neither happens.
   */
  public synchronized void setStreamState(boolean on) throws IOException {
    setOnline(true);
    ECUCmd cmd = null;
    if (on) {
      cmd = new ECUCmd(ECUCmd.STREAMONID);
    }
    else {
      cmd = new ECUCmd(ECUCmd.STREAMOFFID);
    }
    boolean sent = false;
    int maxTries = on ? 1 : 3;
    for (int i = 0; !sent && i < maxTries; i++) {
      try {
        eos.writeCmd(cmd, on);
        sent = true;
      }
      catch (Throwable e) {
        // sleep with a max of 0.5 sec
        try { Thread.sleep(250 + (long)(250 * Math.random())); }
        catch (Throwable _e) { }
      }
    }
    // just one more try?
    if (!sent) {
      eos.writeCmd(cmd, on);
    }
    if (on) {
      fireECUEvent(ECUEvent.STREAM_ON);
    }
    else {
      fireECUEvent(ECUEvent.STREAM_OFF);
    }
    eis.setStreaming( on );
  }

  /**
   * Argument 0x00 selects the read. Each pair of reply bytes is one 16-bit code with the high byte
   * first, so 0x01, 0x20 gives 288.
   */
  public synchronized Vector getDTCs() throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.GETERRORSID);
    cmd.add8Bits(0x00);
    ECUCmd reply = eos.writeCmd(cmd, true);
    if (reply == null) return new Vector();
    int len = reply.getLength();
    Vector vec = new Vector(len / 2);
    for (int i = 0; i < len; i += 2) {
      vec.addElement(new Integer(reply.getData(i) * 256 + reply.getData(i + 1)));
    }
    return vec;
  }

  /**
   * Sends the same command as getDTCs, differing only in its 0xff argument; any reply is ignored.
   */
  public synchronized void clearDTCs() throws IOException {
    setOnline(true);
    ECUCmd cmd = new ECUCmd(ECUCmd.GETERRORSID);
    cmd.add8Bits(0xff);
    eos.writeCmd(cmd, true);
  }

  /**
   * Has no effect while offline because eis is null. Each open creates new streams and fires
   * NEWSTREAMS, so listeners attached to the old streams do not carry over.
   */
  public synchronized void addCmdInputListener( ECUCmdInputStreamListener obj ) {
    if (eis != null) eis.addECUCmdInputStreamListener(obj);
  }

  public synchronized void removeCmdInputListener( ECUCmdInputStreamListener obj) {
    if (eis != null) eis.removeECUCmdInputStreamListener(obj);
  }

  public synchronized void addCmdOutputListener( ECUCmdOutputStreamListener obj ) {
    if (eos != null) eos.addECUCmdOutputStreamListener(obj);
  }

  public synchronized void removeCmdOutputListener( ECUCmdOutputStreamListener obj ) {
    if (eos != null) eos.removeECUCmdOutputStreamListener(obj);
  }

  protected synchronized boolean isOpen() {
    return (port != null || socket != null);
  }

  /**
   * CommPortIdentifier.open waits up to 2000 ms to take ownership of the port. On any failure the
   * half-opened port is closed and the field reset, so isOpen stays false. eis is started before
   * NEWSTREAMS fires.
   */
  protected synchronized void openCommPort( CommPortIdentifier commPortID ) throws IOException { 
    try {
      port = (SerialPort) commPortID.open("DSMLogger", 2000);
      // The baud rate is 9600 when the selected ECU ID holds a 2G ECU and 1952 when it does not.
      if ((Environment.getSelectedECUID() & ECUMap.ALL_2G_ECU_IDS) != 0) {
        port.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      }
      else {
        port.setSerialPortParams(1952, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      }
      port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      eis = new ECUCmdInputStream(port.getInputStream());
      eos = new ECUCmdOutputStream(eis, port.getOutputStream(), port, this);
      eis.start();
      fireECUEvent(ECUEvent.NEWSTREAMS);
    }
    catch (Throwable e) {
      if (port != null) {
        try { port.close(); } catch (Throwable ee) { }
        port = null;
      }
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Connects only to localhost and uses the output-stream constructor that takes no serial port.
   */
  protected synchronized void openSocket( int portNum ) throws IOException {
    try {
      socket = new Socket("localhost", portNum);
      eis = new ECUCmdInputStream(socket.getInputStream());
      eos = new ECUCmdOutputStream(eis, socket.getOutputStream(), this);
      eis.start();
      fireECUEvent(ECUEvent.NEWSTREAMS);
    }
    catch (Throwable e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * cachedFanBits is not among the tests, so fan bits alone do not count as cache data.
   */
  public synchronized boolean hasCacheData() {
    return (cachedIgnAdvTable != null) ||
           (cachedFuelTable != null) ||
           (cachedMAFCompTable != null) ||
           (cachedSDTable != null) ||
           (cachedRPMTable != null) ||
           (cachedTPSTable != null) ||
           (cachedKnockTable != null) ||
           (cachedN2OTable != null) ||
           (cachedALSTable != null) ||
           (cachedDashTable != null) ||
           (cachedMiscTools != null);
  }

  /**
   * Writes each non-empty cache to the ECU through the normal setters, in a fixed order. In live
   * mode each setter compares the cache with itself and returns at once, so data is actually sent
   * only when a file is loaded, where checkSameCache is always false. Any setter that throws stops
   * the rest.
   */
  public synchronized void pushAllCache() throws IOException {
    if (cachedIgnAdvTable != null) setIgnAdvTable(cachedIgnAdvTable);
    if (cachedFuelTable != null) setFuelTable(cachedFuelTable);
    if (cachedMAFCompTable != null) setMAFCompTable(cachedMAFCompTable);
    if (cachedSDTable != null) setSDTable(cachedSDTable);
    if (cachedFanBits != -1) setFanControlBits(cachedFanBits);
    if (cachedRPMTable != null) setRPMTable(cachedRPMTable);
    if (cachedTPSTable != null) setTPSTable(cachedTPSTable);
    if (cachedKnockTable != null) setKnockTable(cachedKnockTable);
    if (cachedN2OTable != null) setN2OTable(cachedN2OTable);
    if (cachedALSTable != null) setALSTable(cachedALSTable);
    if (cachedDashTable != null) setDashTable(cachedDashTable);
    if (cachedMiscTools != null) setMiscTools(cachedMiscTools);
  }

  /**
   * For each filled cache, adds the capability bits of its group that the file has (when one is
   * loaded) or that the ECU has. For example, a loaded file with MAF V2 and a MAF table
   * contributes 16384. An empty cache contributes 0.
   */
  public synchronized int getCacheMask() {
    int mask = NULL_CAPABILITY_MASK;
    mask |= checkMask(cachedIgnAdvTable, IGN_TABLE_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedFuelTable, FUEL_TABLE_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedMAFCompTable, MAF_COMP_V1_CAPABILITY_MASK | MAF_COMP_V2_CAPABILITY_MASK);
    mask |= checkMask(cachedSDTable, SPEED_DENSITY_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedFanBits, FAN_CONTROL_V1_CAPABILITY_MASK | MISC_BITS_V1_CAPABILITY_MASK | MISC_BITS_V2_CAPABILITY_MASK);
    mask |= checkMask(cachedRPMTable, RPM_CONTROL_V1_CAPABILITY_MASK | RPM_CONTROL_V2_CAPABILITY_MASK);
    mask |= checkMask(cachedTPSTable, TPS_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedKnockTable, KNOCK_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedN2OTable, N2O_V1_CAPABILITY_MASK | N2O_V2_CAPABILITY_MASK);
    mask |= checkMask(cachedALSTable, ALS_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedDashTable, DASH_V1_CAPABILITY_MASK);
    mask |= checkMask(cachedMiscTools, MISC_TOOLS_V1_CAPABILITY_MASK | MISC_TOOLS_V2_CAPABILITY_MASK);
    return mask;
  }

  /**
   * Uses the file's capability bits while loadedData is true and the live bits otherwise; a null
   * table contributes nothing.
   */
  int checkMask( int[] table, int mask) {
    int _caps = capabilities;
    if (loadedData) {
      _caps = loaded_capabilities;
    }
    if (table == null) return NULL_CAPABILITY_MASK;
    return (_caps & mask);
  }

  /**
   * Same as the array version, with -1 standing for an empty value.
   */
  int checkMask( int value, int mask) {
    int _caps = capabilities;
    if (loadedData) {
      _caps = loaded_capabilities;
    }
    if (value == -1) return NULL_CAPABILITY_MASK;
    return (_caps & mask);
  }

  /**
   * The stream is closed whether or not readData succeeds. readData itself decides loadedData,
   * closes the link on failure and fires RESETDATA.
   */
  public synchronized void load(String _filename) throws IOException {
    DataInputStream is = new DataInputStream(
        new BufferedInputStream(new FileInputStream(_filename), 8192));
    try {
      readData(is);
    } finally {
      is.close();
    }
  }

  /**
   * Closing the stream flushes the 8192-byte buffer, so the data reaches the file through the
   * finally even when writeData throws partway.
   */
  public synchronized void saveAs(String _filename) throws IOException {
    DataOutputStream os = new DataOutputStream(
        new BufferedOutputStream(new FileOutputStream(_filename), 8192));
    try {
      writeData(os);
    } finally {
      os.close();
    }
  }

  /**
   * Layout: magic number, version, then a data flag. A flag of 0 ends the file. A flag of 1 is
   * followed by the cache mask, ECU ID, serial and the eleven arrays, with the fan-bits int
   * between the SD and RPM arrays. _readData reads exactly this order, so both must change
   * together.
   */
  public synchronized void writeData(DataOutputStream os) throws IOException {
    os.writeInt(magicNum);
    os.writeInt(versionInd);
    if (!hasCacheData()) {
      os.writeInt(0);
      return;
    }
    os.writeInt(1);
    os.writeInt(getCacheMask());
    os.writeInt(ecuID);
    os.writeInt(serialNum);
    writeArray(os, cachedIgnAdvTable);
    writeArray(os, cachedFuelTable);
    writeArray(os, cachedMAFCompTable);
    writeArray(os, cachedSDTable);
    os.writeInt(cachedFanBits);
    writeArray(os, cachedRPMTable);
    writeArray(os, cachedTPSTable);
    writeArray(os, cachedKnockTable);
    writeArray(os, cachedN2OTable);
    writeArray(os, cachedALSTable);
    writeArray(os, cachedDashTable);
    writeArray(os, cachedMiscTools);
  }

  /**
   * On success, loadedData follows the file's data flag. On failure the port is closed and
   * loadedData is left as it was. Cache fields set before the failure keep their new values.
   * RESETDATA is fired in both cases.
   */
  public synchronized void readData(DataInputStream is) throws IOException {
    boolean readGood = false;
    boolean haveData = false;
    try {
      haveData = _readData(is);
      readGood = true;
    }
    finally {
      if (readGood) {
        loadedData = haveData;
      }
      else {
        closePorts();
      }
      fireECUEvent(ECUEvent.RESETDATA);
    }
  }

  /**
   * Returns false at a zero data flag without changing any field, and the caller then leaves file
   * mode. _versionInd is stored as read and is not compared with LATEST_VERSION_IND.
   */
  synchronized boolean _readData(DataInputStream is) throws IOException {
    // magic number, not checked
    is.readInt();
    int _versionInd = is.readInt();
    int _dataInd = is.readInt();
    if (_dataInd == 0) return false;
    int _capabilities = is.readInt();
    int _ecuID = is.readInt();
    int _serialNum = is.readInt();
    loaded_versionInd = _versionInd;
    loaded_capabilities = _capabilities;
    loaded_ecuID = _ecuID;
    loaded_serialNum = _serialNum;
    cachedIgnAdvTable = readArray(is);
    cachedFuelTable = readArray(is);
    cachedMAFCompTable = readArray(is);
    cachedSDTable = readArray(is);
    cachedFanBits = is.readInt();
    cachedRPMTable = readArray(is);
    cachedTPSTable = readArray(is);
    cachedKnockTable = readArray(is);
    cachedN2OTable = readArray(is);
    cachedALSTable = readArray(is);
    cachedDashTable = readArray(is);
    cachedMiscTools = readArray(is);
    return true;
  }

  /**
   * Writes a length prefix followed by the values. -1 stands for null, so an empty array (length
   * 0) and a missing one stay distinct after a reload.
   */
  static void writeArray(DataOutputStream os, int[] arry) throws IOException {
    if (arry == null) {
      os.writeInt(-1);
      return;
    }
    os.writeInt(arry.length);
    for (int i = 0; i < arry.length; i++) {
      os.writeInt(arry[i]);
    }
  }

  static int[] readArray(DataInputStream is) throws IOException {
    int len = is.readInt();
    if (len < 0) return null;
    // grow the array as values are actually read, so the stored length
    // cannot make us allocate more than the stream really holds
    int[] arry = new int[Math.min(len, 256)];
    // For example, a stored length of 600 starts with 256 entries, grows to 512 at index 256 and
    // to 600 at index 512. Any negative length reads back as null.
    for (int i = 0; i < len; i++) {
      if (i == arry.length) {
        int newLen = (int)Math.min((long)len, (long)arry.length * 2);
        int[] grown = new int[newLen];
        System.arraycopy(arry, 0, grown, 0, arry.length);
        arry = grown;
      }
      arry[i] = is.readInt();
    }
    return arry;
  }

  /**
   * Duplicates are detected with Vector.contains, which compares with equals.
   */
  public void addECUListener(ECUListener l) {
    if (!cloneList.contains(l)) {
      cloneList.addElement( l );
      listenerList.add(ECUListener.class, l);
    }
  }

  public void removeECUListener(ECUListener l) {
    listenerList.remove(ECUListener.class, l);
    cloneList.removeElement( l );
  }

  protected void fireECUEvent(int id) {

    fireECUChanged(new ECUEvent(this, id));
  }

  /**
   * getListenerList holds class and listener in pairs. Walking from the end notifies the most
   * recently added listener first, and only entries registered under ECUListener.class are called.
   */
  protected void fireECUChanged(ECUEvent e) {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == ECUListener.class) {
        ( (ECUListener) listeners[i + 1]).ecuChanged(e);
      }
    }
  }


  /**
   * The field initializers run first, so listenerList exists when RESETDATA is fired here. No
   * listener can be registered yet.
   */
  public ECU() {
    // resetLoadedData leaves doFetch true and loadedData false, so resetECUCapabilities then
    // clears the caches as well as the live fields.
    resetLoadedData();
    resetECUCapabilities();
  }

}

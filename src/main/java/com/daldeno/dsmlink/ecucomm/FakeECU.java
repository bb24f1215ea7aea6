package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.Formatter;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.Vector;

/**
 * Base class that acts as a test ECU.  To use it, you must create an
 * implementation class for it that will be specific to a particular type
 * of ECU.<p>
 *
 * In the constructor, pass the name of the ECU that is being emulated.  The
 * name is used for the .ram and .dat files.<p>
 *
 * There are abstract methods you need to implement:<br>
 * initializeAddrs() - Specifies which base addrs are supported
 *                     as well as any extra ones
 * doHardBoot()      - Setup the mem[] array as if the ECU was just turned on
 * appendERRORS()    - Put in the error codes this ECU reports
 * handleSETUP()     - Return a SETUP reply command as the ECU would
 * clearOutDefaultsIndicator() - Mark the ECU as off defaults after a SetLoc
 */
abstract class FakeECU extends Thread {
  /** Name of the ECU - specify in the constructor **/
  protected String ecuName;

  /**
   * doMain calls initializeAddrs after addrTbl is built, and doHardBoot before it, so doHardBoot
   * cannot rely on addrTbl.
   */
  protected abstract void initializeAddrs();
  protected abstract void doHardBoot();
  protected abstract void appendERRORS(ECUCmd cmd);
  protected abstract ECUCmd handleSETUP();
  protected abstract void clearOutDefaultsIndicator();
  
  /**
   * Constructor specifies the name of the ECU.  It is used for the .ram
   * and .dat files.
   */
  FakeECU(String _name) {
    ecuName = _name;
  }

  /**
   * Let the user know about the two possible arguments: Either com1 or a port
   * number to use sockets.  We default to open socket 7000 if no value is
   * given.
   */
  public void usage() {
    System.err.println("Usage: "+ecuName+" <commport>|<port>");
    System.err.println("  where <commport> is COM1, /dev/cua1, etc. and port is a socket port number");
    System.exit(1);
  }

  /**
   * Main function invoked when executing it.
   */
  protected void doMain(String[] args) {
    // Setup a DefaultUsage if no args
    if (args.length == 0) {
      // Socket at 7000 by default
      args = new String[1];
      // With no arguments the emulator listens on socket port 7000.
      args[0] = "7000";
    }
    // See if it's a port number or not...
    int portNum = -1;
    try {
      // A name such as COM1 fails to parse and leaves -1, which selects the serial port below.
      portNum = Integer.parseInt(args[0]);
    } catch (Throwable t) {
      portNum = -1;
    }

    try {
      // Load the properties file if necessary
      Environment.loadProps();
      
      // Create our mem array
      mem = new byte[0x10000];
      // Read in last shutdown info
      boolean readGood = false;
      try {
        // Only the first 0x800 bytes are restored, the same span run() saves on exit.
        FileInputStream fis = new FileInputStream("./" + ecuName + ".ram");
        // Any file that opens counts as good, even a short one, and then the hard boot is skipped.
        try {
          fis.read(mem, 0, 0x800);
        } finally {
          fis.close();
        }
        readGood = true;
      } catch (Throwable t) {
      }
      // No saved RAM, so start from power-on values
      if (!readGood) {
        doHardBoot();
      }
      // The magic number bytes at 0xF19E/0xF19F (mem 0x19E/0x19F) that StartStopStreamTest checks
      mem[0x19E] = (byte)220;
      mem[0x19F] = 35;

      // Our initial base addrTbl, map 1-1 to addr location
      // 0x00-0xFF -> 0x0000-0x01FE
      addrTbl = new int[0x100];
      // One-byte address i maps to mem[i*2], e.g. 0x10 -> 0x020 and 0xFF -> 0x1FE.
      for (int i=0; i < 0x100; i++) {
        addrTbl[i] = i*2;
      }

      // Figure out our Base Addrs
      initializeAddrs();

      // Setup datasets if applicable...
      File dataFile = new File("./" + ecuName + ".dat");
      // Without a readable .dat file sendData stays null and StreamOn sends no packets.
      if ((dataFile.exists()) && (dataFile.canRead())) {

        try {
          Dataset dataset = Dataset.getInstance();
          dataset.load(dataFile.getName());
          // Parse through the LocationSpecs and create our senddata
          String[] toc = dataset.getTOC().getVals();
          // extraAddrs is sized toc.length - baseAddrs.length, so a TOC shorter than baseAddrs
          // gives a negative size, and the catch below exits.
          int tmpecuid = dataset.getTOC().getECUID();
          // How many we initialized statically will be the number of base spots.
          // So any more must be allocated dynamically...
          extraAddrs = new int[toc.length - baseAddrs.length];
          datasetLocs = new ECULocation[toc.length];
          // Calculate how many bytes and locs we'll use and get all the
          // ECULocations computed from the TOC
          int locsLen = 0;
          for (int i=0; i < toc.length; i++) {
            datasetLocs[i] = getECULocation(tmpecuid, toc[i]);
            // Make new basearray
            if (i < baseAddrs.length) {
              // The first TOC entries replace the statically set base addresses, in order.
              baseAddrs[i] = datasetLocs[i].getAddress();
            } else {
              extraAddrs[i - baseAddrs.length] = datasetLocs[i].getAddress();
              System.out.println("Loaded extra TOC entry: "+datasetLocs[i].getName());
            }
            // locsLen is the total data width of one row, excluding the two timestamp bytes.
            locsLen += datasetLocs[i].getWidth();
          }
          // Only the base locations stream until a setTable asks for extras.
          numberOfLocsToSend = baseAddrs.length;

          // Allocate our blocks
          Vector blocks = dataset.getDatablocks();
          sendData = new byte[blocks.size()][];
          // Now create the array of bytes for each block
          int prevTime = 0, timeVal = 0, val = 0, sendDataX = 0;
          for (int blocksX=0; blocksX < blocks.size(); blocksX++) {
            // Make it two bigger for the two-byte timestamp
            sendData[blocksX] = new byte[locsLen+2];
            float[] vals = ((Datablock)blocks.elementAt(blocksX)).getValues();

            // vals[0] is the timestamp, followed by one value per location. A mismatch is only
            // logged, but more values than locations runs past datasetLocs and exits.
            if (vals.length != datasetLocs.length + 1) {
              System.err.println("vals.length="+vals.length+", locs.length="+datasetLocs.length);
            }
            sendDataX = 0;
            for (int i=0; i < vals.length; i++) {
              // The float is truncated toward zero.
              val = (int)vals[i];
              if (i == 0) {
                // Timestamp, scale by dividing by 4
                if (blocksX == 0) {
                  // The first block's timestamp becomes 0 and serves as the reference.
                  prevTime = val;
                  timeVal = val = 0;
                } else {
                  // Deltas are stored in units of 4 and wrap at 16 bits, e.g. prev 1000, val 1400
                  // adds 100. Integer division drops the remainder on each step.
                  timeVal += (val - prevTime)/4;
                  timeVal = timeVal & 0xFFFF;
                  prevTime = val;
                  val = timeVal;
                }
              }
              
              // Timestamp and wide values get their high byte first
              if ((i == 0) || (datasetLocs[i-1].getWidth() > 1)) {
                // Only two bytes are written, so a value wider than 16 bits keeps only its low 16
                // bits. i-1 skips the timestamp at vals[0].
                sendData[blocksX][sendDataX++] = (byte)((val & 0xFF00) >> 8);
              }
              sendData[blocksX][sendDataX++] = (byte)(val & 0xFF);
            }
          }
        } catch (Throwable t) {
          System.err.println("Exception caught: "+t);
          t.printStackTrace();
          System.exit(1);
        }
      } else {
        sendData = null;
      }

      // Open our serial/socket port
      if (portNum == -1) {
        openSerial(args[0], this);
      } else {
        openSocket(portNum, this);
      }
      
      // Echo input to the output stream
      eis.setEchoStream(eos.os);

      ECUCmd cmd;
      int lastCount = -1;
      int numberOfBytesToSend = 0;
      
      // Start up processing thread
      start();

      // Keep sending db data until terminated
      while (true) {
    
        // If the number of locs to send changed, recompute how many
        // bytes go into each packet
        if (lastCount != numberOfLocsToSend) {
          // numberOfLocsToSend is changed by setTable in the run() thread, so this loop polls for
          // the change.
          lastCount = numberOfLocsToSend;
          // The two timestamp bytes come first in every row
          numberOfBytesToSend = 2;
          for (int i=0; i < numberOfLocsToSend; i++) {
            numberOfBytesToSend += datasetLocs[i].getWidth();
          }
          // Make sure we don't have more bytes to send than we have
          if ((sendData != null) && (numberOfBytesToSend > sendData[0].length)) {
            System.out.println("TOO MANY BYTES TO SEND: " + numberOfBytesToSend + " > " + sendData[0].length);
            // The count is capped at one row's length so the send loop stays inside sendData.
            numberOfBytesToSend = sendData[0].length;
          }
          // Log it and continue
          System.out.println("Updated stream length to "+numberOfLocsToSend+" locs, "+numberOfBytesToSend+" bytes");
        }

        // And send the next one
        if (streamOn && (sendData != null)) {
          // Build the stream packet and get it sent
          cmd = new ECUCmd(ECUCmd.STREAMID);
          for (int i=0; i < numberOfBytesToSend; i++) {
            // Every packet begins with the two timestamp bytes of the row.
            cmd.add8Bits(sendData[sendInd][i]);
          }
          try {
            eos.writeCmdNoReply(cmd);
          } catch (Throwable e) {
            e.printStackTrace();
          }
          // Update our elapsed time from the timestamp in what we sent,
          // so the data plays back at its recorded pace
          // Assume a two-byte timestamp, byte order Msb to Lsb
          int tmpData0 = (int)sendData[sendInd][0];
          int tmpData1 = (int)sendData[sendInd][1];
          // The high byte comes first, e.g. 0x01, 0x90 -> 400 ticks.
          // The StreamOn reply resets this clock under the same lock.
          synchronized (this) {
            currClock = (int)(((tmpData0 & 0xFF) * 256) + (tmpData1 & 0xFF));
            if (currClock > lastClock) {
              // One tick is 4 us, so 100 ticks adds 400 us.
              dataTimeMicros += ((currClock - lastClock) * 4L);
            } else {
              // Wraparound, e.g. last 65500 and current 36 gives 72 ticks (288 us). An equal count
              // is taken as a full 65536-tick wrap.
              dataTimeMicros += ((65536 - lastClock + currClock) * 4L);
            }
            lastClock = currClock;
            // Now figure out how long to sleep
            elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
          }
          // Want to see how many millis within the data we are, so divide by 1000
          if ((dataTimeMicros / 1000) - elapsedTimeMillis > 50) {
            try {
              Thread.sleep((dataTimeMicros / 1000) - elapsedTimeMillis);
            } catch (Throwable t) { }
          }

          // And advance our sendIndex
          sendInd++;
          // Playback loops back to the first block indefinitely.
          if (sendInd >= sendData.length) {
            sendInd = 0;
          }
        } else {
          // Streaming is not on
          try {
            // While streaming is off, the setting is polled every 20 ms.
            Thread.sleep(20);
          } catch (Throwable t) { }
        }
      }
    } catch (Throwable t) {
      // Any failure during setup or streaming ends the process with status 1.
      System.err.println(t);
      System.exit(1);
    }
  }

  /** Streams for communication **/
  protected ECUCmdInputStream eis = null;
  /** Output StreamThread */
  protected ECUCmdOutputStream eos = null;

  /** True once we've cleared errors once, we can never get them back **/
  protected boolean dtcCleared = false;

  /** Base addrs we always stream **/
  protected int[] baseAddrs = null;

  /** Extra addrs from the TOC beyond the base ones **/
  protected int[] extraAddrs = new int[0];
  
  /** System time when processing started, used with dataTimeMicros */
  long startTimeMillis = System.currentTimeMillis();
  long elapsedTimeMillis;
  /** How long into the data we are, in microseconds **/
  long dataTimeMicros = 0L;
  /** Index/clock stuff **/
  int sendInd = 0;
  int lastClock = 0;
  int currClock;

  /** True if we are currently streaming **/
  protected volatile boolean streamOn = false;

  protected Random random = new Random();

  /**
   * Our mem[] array that emulates the memory of the ECU.
   */
  protected byte[] mem;

  /**
   * Addr Map Table: maps one-byte addresses to mem[] addresses.
   */
  protected int[] addrTbl;

  protected byte[][] sendData;
  protected ECULocation[] datasetLocs;

  /**
   * Number of locations we're currently sending as part of a stream
   */
  protected volatile int numberOfLocsToSend = 0;

  /**
   * Helper function that sets the port.
   *
   * @param port Serial port to receive info from
   */
  public synchronized void setPort(SerialPort port) throws IOException {
    try {
      // 9600 baud, 8 data bits, 1 stop bit, no parity.
      port.setSerialPortParams (9600, 8, 1, SerialPort.PARITY_NONE);
      port.setRTS(false);
      port.setDTR(true);
      eis = new ECUCmdInputStream(port.getInputStream());
      // The output stream is built on the input stream, so eis must be created first.
      eos = new ECUCmdOutputStream(eis, port.getOutputStream(), null);
    } catch (Throwable t) {
      throw new IOException(t.toString());
    }
  }

  /**
   * Helper function that sets the port via a socket.
   *
   * @param socket Socket to receive info from
   */
  public synchronized void setPort(Socket socket) throws IOException {
    try {
      eis = new ECUCmdInputStream(socket.getInputStream());
      eos = new ECUCmdOutputStream(eis, socket.getOutputStream(), null);
    } catch (Throwable t) {
      throw new IOException(t.getMessage());
    }
  }


  /**
   * Called to open a serial port.
   *
   * @param portName Name of the port to open.
   * @param ecu FakeECU object to open it to.
   */
  protected static void openSerial(String portName, FakeECU ecu)
                            throws IOException, PortInUseException {

    CommPortIdentifier portid = null;
    try {
      System.out.println("Opening serial port");
      portid = CommPortIdentifier.getPortIdentifier(portName);
    } catch (Throwable t) {
      System.err.println(t);
      System.exit(1);
    }
    CommPort port=null;
    // Waits up to 2000 ms for the port. A port that is not a SerialPort fails the cast and doMain
    // exits.
    port = portid.open("ECU", 2000);

    ecu.setPort((SerialPort)port);
    System.out.println("Done opening serial port");
  }
  

  /**
   * Called to wait for a socket connection and hand it to the ECU.
   *
   * @param port Port to listen on.
   * @param ecu FakeECU object to open it to.
   */
  protected static void openSocket(int port, FakeECU ecu)
                               throws IOException {
    // Blocks until one client connects. Only that single connection is ever served.
    ServerSocket serverSock = new ServerSocket(port);
    System.out.println("Waiting for connection...");
    Socket sock = serverSock.accept();
    System.out.println("Connected.");
    ecu.setPort(sock);
  }

  /**
   * Method that takes an addr in hex like "0x0489" or a name and looks up
   * its location, normalizing hex to four uppercase digits.
   *
   * @param addrName Name or hex value of addr
   * @return ECULocation object for the addr.
   */
  protected static ECULocation getECULocation(int ecuid, String addrName) {

    // Are we getting an addrName like 0xABCD?
    String addrNameCaps = addrName.toUpperCase();
    // Hex names are rewritten as "0x" plus four uppercase digits so they match map names, e.g.
    // "0x489" -> "0x0489".
    if ((addrNameCaps.length() > 2) && (addrNameCaps.charAt(0) == '0') && (addrNameCaps.charAt(1) == 'X')) {
      // It's in hexadecimal, see if we can find the location, as four characters
      int addr = Formatter.fromHex(addrName);
      // Get the four-digit hex, in upper case
      addrName = "0x" + Formatter.toHex4(addr);
    }

    ECULocation loc = ECUMap.getLocByName(ecuid, addrName);

    return loc;
  }

  /**
   * Main processing thread: reads commands from the client and sends the
   * replies.
   */
  public void run() {
    ECUCmd cmd;
    while (true) {
      cmd = new ECUCmd();

      try {
        // On end of input or a read error, the first 0x800 bytes of mem are saved so the next
        // start restores them instead of hard booting.
        boolean isgood = eis.readNext(cmd, true);
        if (!isgood) {
          System.err.println("Null on readNext...exitting");
          try {
            FileOutputStream fos = new FileOutputStream("./" + ecuName + ".ram");
            fos.write(mem, 0, 0x800);
          } catch (Throwable e) { }
          System.exit(1);
        }
      } catch (Throwable t) {
        try {
          FileOutputStream fos = new FileOutputStream("./" + ecuName + ".ram");
          fos.write(mem, 0, 0x800);
        } catch (Throwable e) { }
        t.printStackTrace();
        System.err.println("Exception on read...");
        System.exit(1);
      }

      System.out.println("Read cmd ID " + cmd.getCmdID());
      // Each reply ID is the request ID plus 128.
      switch (cmd.getCmdID()) {
        case ECUCmd.SETLOCID : {
          cmd = handleSETLOC(cmd);
          break;
        }
        case ECUCmd.GETLOCID : {
          cmd = handleGETLOC(cmd);
          break;
        }
        case ECUCmd.GETBASEID : {
          System.out.println("*** Sending reply to getBase");
          cmd = new ECUCmd(ECUCmd.GETBASERSPID);
          // Now send the base addresses we have
          for (int x=0; x < baseAddrs.length; x++) {
            cmd.addAddrBits(baseAddrs[x]);
          }
          break;
        }
        case ECUCmd.GETTABLEID : {
          System.out.println("*** Sending reply to getTable");
          cmd = new ECUCmd(ECUCmd.GETTABLERSPID);
          // Now send the extra addresses we have
          int numextrastoc = numberOfLocsToSend - baseAddrs.length;
          if (numextrastoc > extraAddrs.length) {
            numextrastoc = extraAddrs.length;
          }
          for (int x=0; x < numextrastoc; x++) {
            cmd.addAddrBits(extraAddrs[x]);
          }
          break;
        }
        case ECUCmd.SETTABLEID : {
          // The number of addresses in setTable is the number of extras wanted, e.g. 9 base and 3
          // addresses gives 12. An address of 0xF0 and up takes two bytes. This is capped at the TOC
          // size, and at 0 without a .dat file.
          int numAddrs = 0;
          for (int i=0; i < cmd.getLength(); i++, numAddrs++) {
            if (cmd.getData(i) >= 0xF0) i++;
          }
          numberOfLocsToSend = numAddrs + baseAddrs.length;
          if (datasetLocs == null) {
            numberOfLocsToSend = 0;
          } else if (numberOfLocsToSend > datasetLocs.length) {
            numberOfLocsToSend = datasetLocs.length;
          }
          System.out.println("*** Sending reply to setTable, # locs=" + numberOfLocsToSend);
          cmd = new ECUCmd(ECUCmd.SETTABLERSPID);
          break;
        }
        case ECUCmd.STREAMONID : {
          System.out.println("*** Sending reply to StreamOn");
          cmd = new ECUCmd(ECUCmd.STREAMONRSPID);
          // Resets the playback clock so timing restarts from now. sendInd is kept, so playback
          // resumes where it stopped. The lock keeps the streaming loop from seeing half a reset.
          synchronized (this) {
            startTimeMillis = System.currentTimeMillis();
            dataTimeMicros = 0L;
            lastClock = 0;
          }
          streamOn = true;
          break;
        }
        case ECUCmd.STREAMOFFID : {
          System.out.println("*** Sending reply to StreamOff");
          cmd = new ECUCmd(ECUCmd.STREAMOFFRSPID);
          streamOn = false;
          break;
        }
        case ECUCmd.SETUPID : {
          cmd = handleSETUP();
          break;
        }
        case ECUCmd.GETERRORSID : {
          // A nonzero argument clears the codes; otherwise report them until cleared
          int val = cmd.getData(0);
          System.out.println("*** Sending reply to getErrors(" + val + ")");
          cmd = new ECUCmd(ECUCmd.GETERRORSRSPID);
          if (val != 0) {
            dtcCleared = true;
          } else {
            if (!dtcCleared) {
              appendERRORS(cmd);
            }
          }
          break;
        }
        // An unknown command gets the received command written back unchanged.
        default : {
          System.out.println("*** Got totally unexpected command");
          break;
        }
      }
      // Just send whatever we last created
      try {
        // Replies from this thread and stream packets from doMain share the same eos.
        eos.writeCmdNoReply(cmd);
        System.out.println("    Reply sent");
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Implements the GetLoc command: <Addr>, Len
   *
   * An <Addr> byte below 0xF0 is mapped through addrTbl; otherwise it and
   * the next byte form a two-byte address masked to 0x7FF.
   */
  protected ECUCmd handleGETLOC(ECUCmd cmd) {
    int x=0;
    int len = 0;
    int origAddr = cmd.getData(x++);
    int addr = origAddr;
    // Two-byte form, e.g. 0xF1, 0x23 -> 0xF123 & 0x7FF = 0x123.
    if (origAddr >= 0xF0) {
      // Need the next byte as well, then mask addr by 0x7FF
      origAddr = origAddr * 256 + cmd.getData(x++);
      addr = origAddr;
      addr = addr & 0x7FF;
    } else {
      // Xlate this mapping first using our addrTbl
      addr = addrTbl[origAddr];
    }
    // In the one-byte form the length is the second data byte, in the two-byte form the third.
    len = cmd.getData(x++);
    System.out.println("*** Sending reply to getLoc(0x" + toHex4(origAddr) + " [=0x" + toHex4(addr) + "]," + len + ")");

    // Build reply, simply send the requested addresses
    cmd = new ECUCmd(ECUCmd.GETLOCRSPID);
    byte tmpByte;
    int y = 0;
    while (y < len) {
      // The mask keeps reads inside the 0x10000-byte mem. A length of 0 gives an empty reply.
      tmpByte = (byte)mem[addr & 0x0000FFFF];
      System.out.println("    0x" + (Formatter.toHex4(addr & 0x0000FFFF)) + " = 0x" + Formatter.toHex2(tmpByte & 0x000000FF));
      cmd.add8Bits(tmpByte);
      y++;
      addr++;
    }
    return cmd;
  }

  /**
   * Implements the SetLoc command: <Addr>, values...
   */
  protected ECUCmd handleSETLOC(ECUCmd cmd) {
    int x=0;
    int len=0;
    int addr = cmd.getData(x++);
    if (addr >= 0xF0) {
      // Need the next byte as well, then mask addr by 0x7FF
      addr = addr * 256 + cmd.getData(x++);
      int origAddr = addr;
      addr = addr & 0x7FF;
      // The data length excludes the two address bytes; in the one-byte form below, one.
      len = cmd.getLength() - 2;
      System.out.println("*** Sending reply to setLoc(0x" + toHex4(origAddr) + " [=0x" + toHex4(addr) + "]," + len + ")");
    } else {
      // Xlate this mapping first using our addrTbl
      int origAddr = addr;
      addr = addrTbl[addr];
      len = cmd.getLength() - 1;
      System.out.println("*** Sending reply to setLoc(0x" + toHex2(origAddr) + " [=0x" + toHex4(addr) + "]," + len + ")");
    }
    for (int i=0; i < len; i++) {
      // Every write goes through handleAddressSet, so a subclass can react to specific addresses.
      handleAddressSet(addr, (byte)cmd.getData(x+i));
      // Log the value written
      System.out.println("    0x" + Formatter.toHex4(addr & 0x0000FFFF) + " = 0x" + Formatter.toHex2(cmd.getData(x+i) & 0x000000FF));
      addr++;
    }

    // Any SetLoc, we're off defaults
    clearOutDefaultsIndicator();

    // Simply create a new ECUCmd and send it
    cmd = new ECUCmd(ECUCmd.SETLOCRSPID);
    return cmd;
  }

  /**
   * Stores a value written to the given address in mem[].
   * @param addr int Addr written
   * @param value byte Value update it to
   */
  protected void handleAddressSet(int addr, byte value) {
    // Wraps any address into the 64K mem array.
    mem[addr & 0x0000FFFF] = value;
  }

  /**
   * Helper formatter method.
   *
   * @return String val formatted with prec decimal places.
   */
  public static String format(float val, int prec) {
    // prec must be 0 to MAXPREC; any other value is out of the array's bounds.
    return formatters[prec].format(val);
  }

  /**
   * Helper method converts integer into two-digit uppercase hex.
   */
  public static String toHex2(int val) {
    // Only the low 8 bits are used, e.g. 0x1AB -> "AB".
    return "" + hexDigits[(val & 0xF0) >> 4] + hexDigits[val & 0x0F];
  }

  /**
   * Helper method converts integer into four-digit uppercase hex.
   */
  public static String toHex4(int val) {
    // Only the low 16 bits are used, e.g. 0x12345 -> "2345".
    return toHex2((val & 0xFF00) >> 8) + toHex2(val & 0x00FF);
  }

  /**
   * Helper method converts hex to integer.
   * @param value Hex string to convert to integer.
   */
  public static int fromHex(String value) {
    value = value.toUpperCase();
    // Strips the first two characters whenever the second is X, without checking the first. A bare
    // "0X" is kept, and its X then counts as 0.
    if ((value.length() > 2) && (value.charAt(1) == 'X')) {
      value = value.substring(2);
    }
    int fact = 1, retval = 0, len = value.length();
    // Digits are read right to left. Non-hex characters count as 0, e.g. "0x1G" -> 0x10, and more
    // than 8 digits overflow int.
    for (int i=0; i < len; i++) {
      retval += fact * fromHex(value.charAt(len - i - 1));
      fact *= 16;
    }
    return retval;
  }

  /**
   * Helper method converts a hex digit into an int.
   * @param digit Character hex digit.
   */
  public static int fromHex(char digit) {
    // Lowercase digits return 0; the String form uppercases before calling this.
    if ((digit >= '0') && (digit <= '9')) {
      return digit - '0';
    } else if ((digit >= 'A') && (digit <= 'F')) {
      return digit - 'A' + 10;
    } else {
      // Not a hex digit
      return 0;
    }
  }

  /**
   * Array of hex digits.
   */
  public static final char[] hexDigits = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  public static String pad(int val, int digits) {
    return doPad(val, digits, ' ');
  }
  
  public static String padZero(int val, int digits) {
    return doPad(val, digits, '0');
  }
  
  /**
   * Longer values are returned untruncated. A minus sign counts as a digit, e.g. pad(-5,3) -> "
   * -5" and padZero(-5,3) -> "0-5".
   */
  public static String doPad(int val, int digits, char padVal) {
    // Translate to a string, and pad with leading padVal chars if necessary
    StringBuffer buff = new StringBuffer(Integer.toString(val));
    if (buff.length() < digits) {
      int cnt = digits - buff.length();
      for (int i=0; i < cnt; i++) {
        buff.insert(0, padVal);
      }
    }

    // Return what we've got
    return buff.toString();
  }

  /**
   * DecimalFormat objects to round off the output - create as static objects
   * since they're used so often.
   */
  protected static DecimalFormat[] formatters = new DecimalFormat[7];

  /**
   * Highest supported precision.
   */
  public static final int MAXPREC = 6;

  static {
    // Create one DecimalFormat per precision
    String precString = "0";
    // Builds "#0", "#0.0", "#0.00" ... up to six decimals, one per precision 0 to MAXPREC.
    for (int prec=0; prec <= MAXPREC; prec++) {
      if (prec == 0) {
        formatters[prec] = new DecimalFormat("#0");
      } else {
        formatters[prec] = new DecimalFormat("#0." + precString);
        precString += '0';
      }
      formatters[prec].setMinimumIntegerDigits(1);
    }
  }
}

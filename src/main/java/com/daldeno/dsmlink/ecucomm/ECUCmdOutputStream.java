package com.daldeno.dsmlink.ecucomm;

import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.Formatter;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class to represent an output stream to the ECU.
 * Provides an output stream and output stream listener capability.
 */
public class ECUCmdOutputStream
implements ECUCmdOutputStreamListener
{
	/**
	 * Fallbacks handed to Environment.getIntProp in the constructor; the working values are read
	 * once per stream, so later property changes do not affect an existing stream.
	 */
	static final int DEFAULT_interByteDelayMillis = 20;
	static final int DEFAULT_interCommandDelayMillis = 40;
	static final int DEFAULT_cmdReplyTimeoutMillis = 500;
	
	int interByteDelayMillis = DEFAULT_interByteDelayMillis;
	int interCommandDelayMillis = DEFAULT_interCommandDelayMillis;
	int cmdReplyTimeoutMillis = DEFAULT_cmdReplyTimeoutMillis;
	/**
	 * Constructor.
	 * @param _os Class derived from output stream.
	 */
	ECUCmdOutputStream(
		ECUCmdInputStream _eis, OutputStream _os, ECUOnlineInterface _eoi)
	{
		// With no serial port, every RTS step in _writeCmd is skipped and only the bytes are
		// written.
		this(_eis, _os, null, _eoi);
	}
	ECUCmdOutputStream(
		ECUCmdInputStream _eis, OutputStream _os, SerialPort _port, ECUOnlineInterface _eoi)
	{
		eis = _eis;
		os = _os;
		eoi = _eoi;
		port = _port;
		interByteDelayMillis = Environment.getIntProp(
				"interByteDelayMillis", DEFAULT_interByteDelayMillis);
		interCommandDelayMillis = Environment.getIntProp(
				"interCommandDelayMillis", DEFAULT_interCommandDelayMillis);
		cmdReplyTimeoutMillis = Environment.getIntProp(
				"cmdReplyTimeoutMillis", DEFAULT_cmdReplyTimeoutMillis);
	}

	public synchronized void addECUCmdOutputStreamListener(
				ECUCmdOutputStreamListener listener)
	{
		listeners.addElement(listener);
		haveListeners = true;
	}
	
	public synchronized void removeECUCmdOutputStreamListener(
				ECUCmdOutputStreamListener listener)
	{
		listeners.removeElement(listener);
		// Recomputed from the Vector after each removal so the flag is false only when no listener
		// remains.
		haveListeners = !listeners.isEmpty();
	}
	
	/**
	 * Close down the output stream.
	 * @throws IOException on error
	 */
	synchronized void close() throws IOException
	{
		os.close();
		os = null;
	}
	
	boolean debug = Debug.doDebug(Debug.DBG_IO_MASK);
				
	Object writeLock = new Object();
	int waitID;
	ECUCmd respCmd = null;
	ECUCmdInputStreamListener writeListener =
		new ECUCmdInputStreamListener()
	{
		public void gotECUCmd(ECUCmd cmd)
		{
			// Only a reply whose ID equals waitID (the command ID with bit 7 set) wakes the
			// writer; any other reply is logged and dropped, so respCmd stays null.
			if (cmd.getCmdID() == waitID) {
				// Taking writeLock means respCmd is set before the waiting writer resumes, because
				// the writer holds the lock until wait() releases it.
				synchronized(writeLock) {
					respCmd = new ECUCmd(cmd);
					writeLock.notify();
				}
				Thread.yield();
			} else {
				System.out.println("Ignoring cmdid " + cmd.getCmdID() + " waiting for " + waitID);
			}			
		}
		
		public void gotStreamData(int[] bytes, int start, int messageSize) {}
	};

	long lastWriteTimeMillis = 0;
	
	/**
	 * Write the ECUCmd.
	 * @param cmd command to write
	 * @throws IOException if the command got no reply
	 */
	public synchronized ECUCmd writeCmd(ECUCmd cmd, boolean retry) throws IOException
	{
		return writeCmd(cmd, retry, this);
	}
	
	/**
	 * Write the ECUCmd.
	 * @param cmd command to write
	 * @throws IOException if the command got no reply
	 */
	private static ECUCmd writeCmd(ECUCmd cmd, boolean retry, ECUCmdOutputStream eos) throws IOException
	{
		// Static so that after a reconnect the retry, the debug flag and the final gotReply all
		// use the stream returned by setOnline rather than the old one.
		ECUCmd respCmd = null;
		try {
			if (eos.debug) { Debug.logLine("ENTRY writeCmd(" + cmd.getCmdID() + ")"); }
			eos.sendingECUCmd();
			respCmd = eos._writeCmd(cmd);
			// if no reply, then try to ramp down then back up the connection
			if (retry && (respCmd == null) && (eos.eoi != null)) {
				// Off, 500 ms, on, 500 ms, then one more attempt. Failures are swallowed so the
				// second write still runs; if going online throws, eos stays the old stream.
				try {
					eos.eoi.setOnline(false, false);
					Thread.sleep(500);
					eos = eos.eoi.setOnline(true, false);
					Thread.sleep(500);
				} catch (IOException e) {
					// let be
				} catch (InterruptedException e) {
					// let be
				}
				respCmd = eos._writeCmd(cmd);
			}
			// if still no response, throw exception
			if (respCmd == null) {
				if (eos.debug) { Debug.logLine("  writeCmd: Command timed out"); }
				throw new IOException("Command timed out");
			}
		} finally {
			if (eos.debug) { Debug.logLine("EXIT writeCmd"); }
			// Listeners hear the outcome on every path, including the timeout exception.
			eos.gotReply(respCmd != null);
		}
		return respCmd;
	}
	private synchronized ECUCmd _writeCmd(ECUCmd cmd) throws IOException
	{
		try {
			// Framing must come first because the RTS decision below reads the checksum.
			if (!cmd.isFramed()) { cmd.frame(); }
			// set up the reply ID to wait for
			waitID = cmd.getCmdID() | 0x80;
			// RTS is needed for odd checksums and for command 0x08
			boolean needsRTS = (((cmd.getChecksum() & 0x01) == 1) || (cmd.getCmdID() == ECUCmd.SETUPID));
			// A 1G bit in the selected ECU ID chooses 0x5A lead-in bytes; otherwise the lead-ins
			// are 0x00.
			boolean do1GSignals = (Environment.getSelectedECUID() & ECUMap.ALL_1G_ECU_IDS) != 0;
			try {
				synchronized(writeLock) {
					// The listener is registered and writeLock is held before any byte goes out,
					// so a fast reply cannot notify before the wait below starts.
					eis.addECUCmdInputStreamListener(writeListener);
					// output the command, preceded by three lead-in bytes
					for (int i = -3;i < cmd.bytesCnt;i++) {
						if (debug && (i >= 0)) {
							Debug.logLine("  Output: 0x" + Formatter.toHex2(cmd.bytes[i]) + " (" + cmd.bytes[i] + ")");
						}
						if (i == 0) {
							try {
								Thread.sleep(interCommandDelayMillis);
							} catch (InterruptedException e) {
								// ignore
							}
						} else {
							try {
								Thread.sleep(interByteDelayMillis);
							} catch (InterruptedException e) {
								// ignore
							}
						}
						// set RTS as needed
						if (port != null) { port.setRTS(needsRTS); }
						if (i < 0) {
							os.write(do1GSignals ? 0x5A : 0x00);
						} else {
							os.write(cmd.bytes[i] & 0xff);
						}
						os.flush();
						if (port != null) { port.setRTS(needsRTS); }
						lastWriteTimeMillis = System.currentTimeMillis();
					}
					// Counts only command bytes; the three lead-ins are not reported.
					wroteECUCmdOutputData(cmd.bytesCnt);
					// reactivate RTS
					if (port != null) { port.setRTS(needsRTS); }
					// wait for return data to set respCmd
					respCmd = null;
					// wait() releases writeLock; it returns on notify or after
					// cmdReplyTimeoutMillis (500 ms by default), and a null respCmd then means no
					// reply.
					writeLock.wait(cmdReplyTimeoutMillis);
				}
			} finally {
				// drop RTS at end
				if (port != null) { port.setRTS(false); }
				// Removed in finally so a reply arriving after the timeout is not matched.
				eis.removeECUCmdInputStreamListener(writeListener);
			}
		} catch(IOException e) {
			if (debug) { Debug.logLine("  Exception: " + e); }
			throw e;
		} catch (Throwable t) {
			if (debug) { Debug.logLine("  Throwable: " + t); }
			// Any non-IO throwable, including runtime exceptions, leaves as an IOException
			// carrying only its message.
			throw new IOException(t.getMessage());
		}
		return respCmd;
	}
	/**
	 * Write a command to the ECU without getting a reply.
	 * @param cmd Command to write.
	 * @throws IOException on any error
	 */
	synchronized void writeCmdNoReply(ECUCmd cmd) throws IOException
	{
		// No lead-in bytes, delays, RTS handling, flush or listener notification here, unlike
		// _writeCmd.
		if (!cmd.isFramed()) { cmd.frame(); }
		for (int i = 0;i < cmd.bytesCnt;i++) {
			os.write(cmd.bytes[i] & 0xff);
		}
	}
	/**
	 * Notify any listeners of output data written.
	 * @param cnt Count of bytes written.
	 */
	public void wroteECUCmdOutputData(int cnt)
	{
		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			ECUCmdOutputStreamListener listener =
					(ECUCmdOutputStreamListener) enumeration.nextElement();
			listener.wroteECUCmdOutputData(cnt);
		}
	}
	/**
	 * Notify any listeners that a command is being sent.
	 */
	public void sendingECUCmd()
	{
		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			ECUCmdOutputStreamListener listener =
					(ECUCmdOutputStreamListener) enumeration.nextElement();
			listener.sendingECUCmd();
		}
	}
	/**
	 * Notify any listeners that a reply was received or not.
	 */
	public void gotReply(boolean good)
	{
		Enumeration enumeration = listeners.elements();
		while (enumeration.hasMoreElements()) {
			ECUCmdOutputStreamListener listener =
					(ECUCmdOutputStreamListener) enumeration.nextElement();
			listener.gotReply(good);
		}
	}

	ECUOnlineInterface eoi = null;
	ECUCmdInputStream eis = null;
	OutputStream os = null;
	SerialPort port = null;
	Vector listeners = new Vector();
	boolean haveListeners = false;
}

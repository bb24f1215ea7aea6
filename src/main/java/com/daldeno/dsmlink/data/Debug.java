/*
 * Provides bit-mask debug switches read from Environment and a line logger that writes to
 * ./debug.txt and can also echo to stderr. All logging methods are static and synchronized, so
 * they share one lazily opened writer.
 */
package com.daldeno.dsmlink.data;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Debug {

	public static final int DBG_PORTS_MASK = 1; // debug port opening
	public static final int DBG_IO_MASK = 2; // debug input/output I/O buffers
	public static final int DBG_PREFS_MASK = 4; // debug prefs storage activity

	/**
	 * Every bit of the mask must be set; a mask of 3 needs both the ports and I/O bits.
	 */
	public static boolean doDebug(int mask) {
		return ((Environment.getDebug() & mask) == mask);
	}

	public static synchronized void logLine(String line) {

		logLine(line, false);

	}

	public static synchronized void logErr(String line) {

		logLine(line, true);

	}

	public static synchronized void logLine(String line, boolean doErr) {

		if (doErr) {
			System.err.println(line);
		}

		if (writer == null) {

			// The file is opened at most once; after a failed open, later calls return right after
			// the optional stderr echo.
			if (triedWriting)
				return;

			triedWriting = true;

			try {

				// FileWriter without the append flag truncates any existing debug.txt on first
				// use.
				writer = new BufferedWriter(new FileWriter("./debug.txt"));

			} catch (Exception e) {
				return;
			}

		}

		try {

			writer.write(line);
			writer.newLine();
			// Each line is flushed at once so it reaches the file even if the program stops
			// abruptly; write errors are ignored.
			writer.flush();

		} catch (Exception e) {
		}

	}

	public static synchronized void logException(Throwable e) {

		StringWriter strWriter = new StringWriter();
		PrintWriter prntWriter = new PrintWriter(strWriter);

		e.printStackTrace(prntWriter);

		prntWriter.close();

		// The trace goes to the log file without echo, then is printed to stderr once here.
		logLine(strWriter.toString());
		System.err.println(strWriter.toString());

	}

	static BufferedWriter writer = null;
	static boolean triedWriting = false;

}

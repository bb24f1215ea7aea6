/*
 * Holds one shared data log: a table of contents (TOC) naming the logged ECU values, and a list of
 * Datablocks whose value 0 is a time and whose later values follow the TOC order. Blocks arrive in
 * three ways: loaded from a file by readHeader then readData, decoded live from the ECU stream in
 * gotStreamData, or kept after a capture, which streams each block to a file as it is added. The
 * TOC comes either from the ECU's address tables (readECUTOC) or from a file's stored names
 * (readTOC); haveECUTOC records which. autoFrame, smoothRPM, normalizeTime and normalizeRPM
 * rewrite the block list in place. Every change is announced to DatasetListeners through
 * DatasetEvents.
 */
package com.daldeno.dsmlink.data;

import com.daldeno.dsmlink.ecucomm.ECU;
import com.daldeno.dsmlink.ecucomm.ECUCmd;
import com.daldeno.dsmlink.ecucomm.ECUCmdInputStreamListener;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECUMap;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;
import com.daldeno.dsmlink.event.ECUEvent;
import com.daldeno.dsmlink.event.ECUListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/**
 * Dataset class does many things.  Contains TOC, datablocks, and
 * has routines to read/write/capture files.  Only supports a
 * single dataset.
 * Contains useful calculation/adjustment routines.
 */
public class Dataset implements ECUCmdInputStreamListener, ECUListener {

    /**
     * The single shared instance; it is created lazily by getInstance, and the private constructor
     * keeps other code from making more.
     */
    static Dataset instance = null;

    /**
     * States of the auto-frame capture machine in gotStreamData: wait for speed to drop to zero,
     * buffer blocks while stopped, then write everything until the speed crest has passed.
     */
    static final int PRE_ZERO_WAIT = 0;
    static final int ZERO_WAIT = 1;
    static final int WRITE_DATA = 2;
    int writeState = PRE_ZERO_WAIT;
    /**
     * When true, every streamed block is written and kept with no auto-frame filtering;
     * _startCaptureOS sets it false only when auto-framing is on and a file is open.
     */
    boolean dumpAll = false;
    /**
     * Set once a captured run has gone faster than 50; before that, a return to zero speed counts
     * as a false start.
     */
    boolean thresholdHit = false;
    float maxSpeed = 0;
    /**
     * Number of consecutive blocks since maxSpeed last rose; more than 200 after thresholdHit ends
     * the capture.
     */
    int blocksLessThanMaxSpeed = 0;

    /**
     * Ring buffer of the most recent blocks seen while stopped, so the run-up just before the car
     * moves is kept; the start and stop indices wrap modulo BlockBuffSize.
     */
    Datablock[] blockBuff = null;
    int blockBuffStartInd = 0;
    int blockBuffStopInd = 0;
    static final int BlockBuffSize = 50;

    /**
     * Speed calculator used while capturing; it is reset at capture start and fed one block at a
     * time, so it must only see blocks in stream order.
     */
    CalcRoutine captureSpeedCalc = null;

    private DataOutputStream captureOS;

    /**
     * Set by the matching operations and cleared by clearDatablocks, so they describe only the
     * current block list.
     */
    boolean hasBeenRPMSmoothed;
    boolean hasBeenRPMNormalized;
    boolean hasBeenTimeNormalized;

    private String filename;
    private int versionInd = LATEST_VERSION_IND;
    private int sourceSerialNum = ECU.NULL_SERIAL_NUM;
    private int sourceECUID = 0;
    private String name;
    private String userNotes;
    private long createTime;
    private TOC toc = null;
    private ECULocation[] toclocs = null;
    /**
     * True when toc and toclocs were built from the ECU's live tables, which gotStreamData needs
     * for value widths; false after a file TOC is loaded, after going offline, or after the ECU's
     * extra table changes.
     */
    private boolean haveECUTOC = false;
    /**
     * Initial capacity and growth step of 4096 blocks each.
     */
    private Vector dataBlocks = new Vector(4096, 4096);

    /**
     * One event object is reused for every new block; dumpCapturedBlock only swaps its datablock
     * before firing it.
     */
    private DatasetEvent blockEvent = new DatasetEvent(this, null);
    private boolean firstBlock;
    /**
     * Raw 16-bit clock from the previous stream block, and the running time built from the clock
     * deltas.
     */
    int lastBlockClock = 0;
    float totalBlockTime = 0;

    private static final int LATEST_VERSION_IND = 6;

    /**
     * Written first in each saved file; readHeader reads past it and does not compare it.
     */
    private static final int magicNum = 0x10230828;

    /**
     * Int written before every datablock in a file; readData reads it and discards it.
     */
    private static final int DATABLOCK_TAG = 0x55;

    /**
     * Mirrors listenerList so that a listener added twice is registered only once.
     */
    Vector cloneList = new Vector();
    EventListenerList listenerList = new EventListenerList();

    public static Dataset getInstance() {
        if (instance != null)
            return instance;
        return instance = new Dataset();
    }

    public void addDatasetListener(DatasetListener l) {
        if (!cloneList.contains(l)) {
            cloneList.addElement(l);
            listenerList.add(DatasetListener.class, l);
        }
    }

    public void removeDatasetListener(DatasetListener l) {
        cloneList.removeElement(l);
        listenerList.remove(DatasetListener.class, l);
    }

    /**
     * Builds the TOC from the ECU only if none exists; a TOC loaded from a file is returned as is.
     */
    public synchronized TOC getTOC() throws IOException {
        if (toc == null)
            readECUTOC();
        return toc;
    }

    /**
     * Unlike getTOC, it also re-reads the ECU tables when the current TOC came from a file or was
     * marked stale.
     */
    public synchronized TOC getECUTOC() throws IOException {
        if (toc == null || !haveECUTOC)
            readECUTOC();
        return toc;
    }

    public TOC getTOCnull() {
        return toc;
    }

    // doAliasLookup is false if we want the raw ECU TOCs
    public synchronized TOC getECUBaseTOC(boolean doAliasLookup) throws IOException {
        ECU ecu = Environment.getECU();
        Vector baseTable = ecu.getBase();
        return genTOC(ecu.getECUID(true), baseTable, false, doAliasLookup);
    }

    public synchronized TOC getECUExtraTOC(boolean doAliasLookup) throws IOException {
        ECU ecu = Environment.getECU();
        Vector extraTable = ecu.getTable();
        return genTOC(ecu.getECUID(true), extraTable, false, doAliasLookup);
    }

    /**
     * Strips the new extra TOC to its real entries and maps each name to its ECU address before
     * sending the table to the ECU. The dataset's own TOC is rebuilt only while it still reflects
     * the ECU and no blocks exist, since the column layout of existing blocks must not change.
     * Otherwise haveECUTOC is cleared so the next getECUTOC or startCapture reads the tables
     * again.
     */
    public synchronized void setECUExtraTOC(TOC tmpBaseTOC, TOC tmpExtraTOC) throws IOException {
        TOC tmpRealExtraTOC = new TOC(tmpExtraTOC);
        tmpRealExtraTOC.stripToReal();

        Vector tmpExtraAddrs = createAddrsFromTOC(tmpRealExtraTOC);
        ECU ecu = Environment.getECU();
        ecu.setTable(tmpExtraAddrs);

        // Also set our internal TOC
        if (haveECUTOC && !hasData()) {
            Vector tmpBaseAddrs = createAddrsFromTOC(tmpBaseTOC);
            setNewTOC(tmpExtraTOC.getECUID(), tmpBaseAddrs, tmpExtraAddrs, false, true);

        } else {
            haveECUTOC = false;
        }

    }

    public int getSourceSerialNum() {
        return sourceSerialNum;
    }

    public int getSourceECUID() {
        return sourceECUID;
    }

    public boolean hasData() {
        return !dataBlocks.isEmpty();
    }

    float getTotalTime() {
        return totalBlockTime;
    }

    public Vector getDatablocks() {
        return dataBlocks;
    }

    /**
     * Fires DATA_RESET after the removal so views redraw; internal callers use _removeDatablocks
     * and fire once when they finish.
     */
    public void removeDatablocks(int startX, int stopX) {
        _removeDatablocks(startX, stopX);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Removes the inclusive range startX..stopX, where stopX -1 means the last block. Each pass
     * removes at startX, because the later blocks shift down into that slot. When the range starts
     * at 0, every remaining timestamp is shifted so the new first block is at 0; for example,
     * times 400 and 450 become 0 and 50.
     */
    private void _removeDatablocks(int startX, int stopX) {
        Vector blocks = getDatablocks();
        if (stopX == -1)
            stopX = blocks.size() - 1;
        if (startX < blocks.size()) {
            for (int x = startX; x <= stopX; x++) {
                blocks.removeElementAt(startX);
            }
        }

        // Adjust timestamps if we removed stuff from the beginning
        if (startX == 0) {
            float adjustVal = 0.0f;
            boolean haveAdjusted = false;
            for (int i = 0; i < blocks.size(); i++) {
                Datablock tmpBlock = (Datablock) blocks.elementAt(i);
                if (!haveAdjusted) {
                    adjustVal = tmpBlock.getTimestamp();
                    haveAdjusted = true;
                }
                tmpBlock.setTimestamp(tmpBlock.getTimestamp() - adjustVal);
            }
        }
    }

    public synchronized void save() throws IOException {
        saveAs(getFilename());
    }

    /**
     * The filename is recorded only after header and data are written and the stream closes
     * without an exception.
     */
    public synchronized void saveAs(String _filename) throws IOException {
        // Open the file
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_filename), 8192));

        // Write out the header file, TOC, and data
        try {
            writeHeader(os);
            writeData(os);
        } finally {
            // Close the file
            os.close();
        }

        // Save the filename
        setFilename(_filename);
    }

    /**
     * Old blocks and the ECU's loaded data are cleared before reading, and the filename is set
     * only if the whole read finishes. readData stops at end of file, so a truncated block tail
     * simply ends the list.
     */
    public synchronized void load(String _filename) throws IOException {
        DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(_filename), 8192));
        clearDatablocks();
        ECU ecu = Environment.getECU();
        ecu.resetLoadedData();
        try {
            readHeader(is);
            readData(is);
        } finally {
            is.close();
        }
        setFilename(_filename);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }


    /**
     * Field order must match readHeader: magic number, version, serial number, ECU ID, name,
     * notes, create time, TOC names, datalog properties, an int 0, then the ECU's own data.
     */
    protected synchronized void writeHeader(DataOutputStream os) throws IOException {
        os.writeInt(magicNum);
        os.writeInt(versionInd);
        os.writeInt(sourceSerialNum);
        // An ECU ID of NULL_ECU_ID is saved as ECU_95_V2_ID, the same value readHeader assumes for
        // files older than version 5.
        if (sourceECUID == ECUMap.NULL_ECU_ID)
            sourceECUID = ECUMap.ECU_95_V2_ID;
        os.writeInt(sourceECUID);
        os.writeUTF(name);
        os.writeUTF(userNotes);
        os.writeLong(createTime);

        writeTOC(os);

        CalcProps.writeDatalogProps(os);

        os.writeInt(0);

        ECU ecu = Environment.getECU();
        ecu.writeData(os);
    }


    /**
     * Fields are read only for the versions that wrote them: serial number above 2, ECU ID above 4
     * (else the default ECU ID), ECU data above 3, datalog properties above 5 (else they are
     * reset). The TOC must be read before readData, which sizes each block from it.
     */
    protected synchronized void readHeader(DataInputStream is) throws IOException {
        is.readInt();
        int localVersionInd = is.readInt();
        if (localVersionInd > LATEST_VERSION_IND) {
            throw new IOException("Unsupported file version!");
        }
        versionInd = localVersionInd;
        ECU ecu = Environment.getECU();

        if (versionInd > 2) {
            sourceSerialNum = is.readInt();
        }
        if (versionInd > 4) {
            sourceECUID = is.readInt();
        } else {
            sourceECUID = ECUMap.ECU_95_V2_ID;
        }
        name = is.readUTF();
        setNotes(is.readUTF());
        createTime = is.readLong();

        readTOC(sourceECUID, is);

        if (versionInd > 5)
            CalcProps.loadDatalogProps(is);
        else
            CalcProps.resetLoadedData();
        // Consumes the int 0 that writeHeader writes after the datalog properties.
        is.readInt();


        // Special loading stuff for vers 4
        if (versionInd > 3) {
            ecu.readData(is);
        }
    }


    /**
     * Each block is written as its tag followed by all its floats, time first; blocks carry no
     * length, so the reader must know the TOC size.
     */
    protected synchronized void writeData(DataOutputStream os) throws IOException {
        Enumeration blocks = dataBlocks.elements();
        while (blocks.hasMoreElements()) {
            float[] vals = ((Datablock) blocks.nextElement()).getValues();
            // Each block is preceded by an int tag.
            os.writeInt(DATABLOCK_TAG);
            for (int i = 0; i < vals.length; i++) {
                os.writeFloat(vals[i]);
            }
        }
    }


    /**
     * Each block holds one time value plus one value per TOC entry, so toclen + 1 numbers follow
     * every tag. Version 1 files stored doubles, and later files store floats. The loop ends only
     * by the EOFException thrown when the stream runs out.
     */
    protected synchronized void readData(DataInputStream is) throws IOException {
        // Read a full block of data
        try {
            float[] vals;
            int toclen = toc.getVals().length;
            float prevTime = 123.0f;

            while (true) {
                vals = new float[toclen + 1];

                is.readInt();

                for (int i = 0; i < vals.length; i++) {
                    if (versionInd == 1)
                        vals[i] = (float) is.readDouble();
                    else
                        vals[i] = is.readFloat();
                }

                // Skip blocks with a repeated timestamp.
                if (vals[0] == prevTime)
                    continue;
                prevTime = vals[0];

                Datablock block = new Datablock(vals);
                dataBlocks.addElement(block);
            }
        } catch (EOFException e) {
        }

        // Make sure we reset the version index, in case we loaded an older file
        versionInd = LATEST_VERSION_IND;
    }


    /**
     * Order matters: the ECU TOC must be current before the capture header (which contains the
     * TOC) is written, and the file must be open before streaming starts so that no block is
     * missed. Streaming is turned on only if it is off; ecuChanged then registers this dataset for
     * stream data.
     */
    public synchronized void startCapture(String _filename) throws Exception {
        ECU ecu = Environment.getECU();
        ecu.resetLoadedData();
        if (toc == null || !haveECUTOC)
            readECUTOC();
        _startCaptureOS(_filename);
        if (!ecu.isStreaming())
            ecu.setStreamState(true);
        fireDatasetEvent(DatasetEvent.CAPTURE_START);
    }

    /**
     * Also used by gotStreamData to restart after a false start; opening the same name with a new
     * FileOutputStream truncates the earlier attempt. With a null filename, blocks are only kept
     * in memory and dumpAll stays true.
     */
    private synchronized void _startCaptureOS(String _filename) throws Exception {
        // Reset old data
        resetKeepTOC();

        setFilename(_filename);
        dumpAll = true;
        if (_filename == null)
            return;

        // Open up the file
        captureOS = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_filename), 8192));
        writeHeader(captureOS);

        // Auto-framing resets the capture state machine, empties the ring buffer and resets a
        // fresh speed calculator so no state carries over from an earlier run.
        if (Environment.getAutoframeOnCapture()) {
            dumpAll = false;
            writeState = PRE_ZERO_WAIT;
            thresholdHit = false;

            if (blockBuff == null)
                blockBuff = new Datablock[BlockBuffSize];
            for (int i = 0; i < BlockBuffSize; i++)
                blockBuff[i] = null;
            blockBuffStartInd = 0;
            blockBuffStopInd = 0;
            maxSpeed = 0;
            blocksLessThanMaxSpeed = 0;


            captureSpeedCalc = getSpeedCalcRoutine();
            captureSpeedCalc.reset();
        }
    }

    public boolean isCapture() {
        return (captureOS != null);
    }

    /**
     * Streaming is switched off in a try so the file is still closed and listeners still told if
     * the ECU call fails. A capture with fewer than 5 blocks has its file deleted and its blocks
     * cleared.
     */
    public synchronized void stopCapture() throws Exception {
        try {
            ECU ecu = Environment.getECU();
            if (ecu.isStreaming())
                ecu.setStreamState(false);
        } finally {
            if (captureOS != null) {
                captureOS.close();
                captureOS = null;
                // Delete file if too little data was captured
                if (getDatablocks().size() < 5) {
                    File delFile = new File(getFilename());
                    try {
                        delFile.delete();
                    } catch (Throwable t) {
                    }
                    clearDatablocks();
                }
            }
            fireDatasetEvent(DatasetEvent.CAPTURE_STOP);
            fireDatasetEvent(DatasetEvent.DATA_RESET);
        }
    }

    /**
     * Scans the speed of every block, remembering the last zero-speed block (speed below 0.1) and
     * the highest speed reached after any zero; with >=, the later of equal peaks wins. It then
     * trims around that stretch. Example: zero at 100, peak at 300; zeroInd becomes 80, blocks
     * 0..80 go, and the peak moves to 300 - 80 - 1 = 219; peakInd becomes 239, and blocks from 239
     * on go, leaving old blocks 81..319.
     */
    public synchronized void autoFrame() throws Exception {
        CalcRoutine speedCalc = getSpeedCalcRoutine();

        float peak = 0;
        int peakInd = 0;
        int zeroInd = 0;
        int lastZeroInd = 0;
        boolean foundPeak = false;
        boolean foundZero = false;

        Vector blocks = getDatablocks();
        speedCalc.reset();
        for (int i = 0; i < blocks.size(); i++) {
            float value = speedCalc.next(((Datablock) blocks.elementAt(i)).getValues());
            if (value < 0.1f) {
                lastZeroInd = i;
                foundZero = true;
            } else if (foundZero && value >= peak) {
                foundPeak = true;
                zeroInd = lastZeroInd;
                peakInd = i;
                peak = value;
            }
        }

        // No block rose above zero after a zero-speed block, so there is no run to frame.
        if (!foundPeak)
            throw new Exception("Inappropriate data for autoframe operation.");

        // Keep 20 blocks before the trough before the peak
        zeroInd -= 20;
        if (zeroInd > 0) {
            _removeDatablocks(0, zeroInd);
            peakInd -= zeroInd;
            peakInd--;
        }

        // Keep 20 blocks after the peak
        peakInd += 20;
        // Trims the tail only when the index lies inside the list, which leaves short captures
        // whole.
        if (peakInd < (blocks.size() - 1) && peakInd > 0) {
            _removeDatablocks(peakInd, -1);
        }

        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * The MPR signal repeats a value until it updates, so a run of equal or higher readings is
     * treated as a plateau. When a lower reading ends the plateau, the blocks between are replaced
     * by a straight line. Example: 100, 100, 100, 94 at 0..3 gives incr (94 - 100) / 3 = -2, so
     * blocks 1 and 2 become 98 and 96. Lower MPR means higher RPM, so this assumes RPM rising
     * through the log.
     */
    public synchronized void smoothRPM() throws Exception {
        int mprInd = toc.indexOf("RawMPR");
        if (mprInd == -1)
            throw new Exception("Internal error: no RawMPR index");

        int lastInd = 0;
        boolean haveLastInd = false;
        // Float.MAX_VALUE makes the first block always take the lower-value branch and become the
        // first anchor.
        float lastMPR = Float.MAX_VALUE;
        int decCount = 0;

        Vector blocks = getDatablocks();

        // Allow us to undo this
        float[] backupMPR = new float[blocks.size()];
        for (int i = 0; i < blocks.size(); i++)
            backupMPR[i] = ((Datablock) blocks.elementAt(i)).getValues()[mprInd];

        // Smooth the MPR values
        boolean caughtException = false;
        try {
            for (int i = 0; i < blocks.size(); i++) {
                float[] values = ((Datablock) blocks.elementAt(i)).getValues();
                float mpr = values[mprInd];

                if (mpr >= lastMPR) {
                    if (!haveLastInd) {
                        haveLastInd = true;
                    }

                    // More than 4 non-decreasing readings in a row stops smoothing; the finally
                    // block then restores every MPR from backupMPR, so a failure leaves the data
                    // unchanged.
                    if (++decCount > 4) {
                        throw new Exception("Too much variation in RPM signal");
                    }
                } else {
                    if (haveLastInd) {
                        // Ok, this seemed sane.  Smooth that sucker
                        float incr = (mpr - lastMPR) / (i - lastInd);
                        float newVal = lastMPR + incr;
                        for (int j = lastInd + 1; j < i; j++) {
                            float[] newValues = ((Datablock) blocks.elementAt(j)).getValues();
                            newValues[mprInd] = newVal;
                            newVal += incr;
                        }
                        haveLastInd = false;
                    }
                    lastInd = i;
                    lastMPR = mpr;
                    decCount = 0;
                }
            }
        } catch (Throwable t) {
            caughtException = true;
            throw new Exception(t.toString());
        } finally {
            if (caughtException) {
                for (int i = 0; i < blocks.size(); i++)
                    ((Datablock) blocks.elementAt(i)).getValues()[mprInd] = backupMPR[i];
            }
        }

        hasBeenRPMSmoothed = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }


    /**
     * Resamples the log onto times 0, 50000, 100000 and so on, in the units of value 0. A block
     * exactly on the grid is copied, earlier blocks only move the left neighbour, and a block past
     * the next grid time produces an interpolated block without advancing i. The first block must
     * be at time 0 or earlier so left is set first; captures and _removeDatablocks keep the first
     * block at 0. The list is refilled in place so that callers holding getDatablocks see the new
     * blocks.
     */
    public synchronized void normalizeTime() throws Exception {
        float[] left = null;
        Vector blocks = getDatablocks();
        Vector newBlocks = new Vector();
        float time = 0;
        for (int i = 0; i < blocks.size(); ) {
            float[] values = ((Datablock) blocks.elementAt(i)).getValues();
            if (values[0] == time) {
                newBlocks.addElement(new Datablock(values));
                time += 50000.0f;
                left = values;
                i++;
            } else if (values[0] < time) {
                left = values;
                i++;
            } else {
                newBlocks.addElement(new Datablock(interpolate(left, values, 0, time)));
                time += 50000.0f;
            }
        }

        blocks.setSize(0);
        for (int j = 0; j < newBlocks.size(); j++) {
            blocks.addElement(newBlocks.elementAt(j));
        }
        newBlocks.setSize(0);

        hasBeenTimeNormalized = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }


    /**
     * Resamples the log onto RPM steps of 8, with RPM as 3.75E06 / MPR, so MPR falls as RPM rises.
     * The smoothing runs first because resampling needs MPR falling through the log.
     */
    public synchronized void normalizeRPM() throws Exception {
        if (!isRPMSmooth())
            smoothRPM();

        float[] left = null;
        Vector blocks = getDatablocks();
        Vector newBlocks = new Vector();

        int mprInd = toc.indexOf("RawMPR");
        if (mprInd == -1)
            throw new Exception("Internal error: no RawMPR index");

        float rpm = -1;
        for (int i = 0; i < blocks.size(); ) {
            float[] values = ((Datablock) blocks.elementAt(i)).getValues();
            // The start is rounded up past the first block's RPM: MPR 1875 gives 2000, then 2000 /
            // 8 + 1 = 251, times 8 = 2008. Because the target MPR is then below the first block's
            // MPR, the first block becomes left before any interpolation.
            if (rpm < 0) {
                int rpmTmp = (int) (3.75E06f / values[mprInd]);
                rpmTmp = (rpmTmp / 8) + 1; // normalize @ higher RPM
                rpmTmp = rpmTmp * 8;
                rpm = (float) rpmTmp;
            }
            float mprTarget = 3.75E06f / rpm;
            if (values[mprInd] == mprTarget) {
                newBlocks.addElement(new Datablock(values));
                rpm += 8.0f;
                left = values;
                i++;
            } else if (values[mprInd] > mprTarget) {
                left = values;
                i++;
            } else {
                newBlocks.addElement(new Datablock(interpolate(left, values, mprInd, mprTarget)));
                rpm += 8.0f;
            }
        }

        blocks.setSize(0);
        for (int j = 0; j < newBlocks.size(); j++) {
            blocks.addElement(newBlocks.elementAt(j));
        }
        newBlocks.setSize(0);

        hasBeenRPMNormalized = true;
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Linear interpolation of every value, using the fraction at which midVal lies between the two
     * blocks at the index given. Example: index 0, left [0, 10], right [100, 30], midVal 50 gives
     * scale 0.5 and [50, 20].
     */
    private float[] interpolate(float[] leftVals, float[] rightVals, int index, float midVal) {
        float scale = (midVal - leftVals[index]) / (rightVals[index] - leftVals[index]);
        float[] retVals = new float[leftVals.length];

        for (int i = 0; i < retVals.length; i++) {
            retVals[i] = scale * (rightVals[i] - leftVals[i]) + leftVals[i];
        }
        return retVals;
    }

    /**
     * Builds a speed calculator for the current TOC from the display description named Speed,
     * using a new DisplayDesc made from it before setInfo is applied.
     */
    private CalcRoutine getSpeedCalcRoutine() throws Exception {
        TOC tmpTOC = getTOC();
        DisplayDesc speedDesc = DisplayDesc.getDisplayDescByName(tmpTOC.getECUID(), "Speed");
        if (speedDesc == null)
            throw new Exception("Internal error: No 'Speed' desc!");
        speedDesc = new DisplayDesc(speedDesc);
        CalcRoutine speedCalc = speedDesc.getCalcRoutine();
        speedCalc.setInfo(tmpTOC, speedDesc);
        return speedCalc;
    }

    // Does everything except reset the TOC
    synchronized void resetKeepTOC() {
        setFilename(null);
        name = "unknown";
        versionInd = LATEST_VERSION_IND;
        setNotes(Environment.getDefaultComment());
        createTime = System.currentTimeMillis();

        firstBlock = true;
        clearDatablocks();
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * The TOC is dropped first, then everything else is reset, and the ECU and datalog property
     * data loaded from files are cleared. The next getTOC reads the ECU again.
     */
    public synchronized void reset() {
        toc = null;
        haveECUTOC = false;
        fireDatasetEvent(DatasetEvent.TOC_RESET);

        resetKeepTOC();

        ECU ecu = Environment.getECU();
        ecu.resetLoadedData();
        CalcProps.resetLoadedData();
    }

    synchronized void setFilename(String newName) {
        filename = newName;
        fireDatasetEvent(DatasetEvent.FILENAME_UPDATE);
    }

    /**
     * Empties the list in place, keeping the same Vector, and clears the processing flags that
     * described the old blocks.
     */
    synchronized void clearDatablocks() {
        dataBlocks.setSize(0);
        hasBeenRPMSmoothed = false;
        hasBeenRPMNormalized = false;
        hasBeenTimeNormalized = false;
    }

    public boolean isRPMSmooth() {
        return hasBeenRPMSmoothed;
    }

    public boolean isRPMNormalized() {
        return hasBeenRPMNormalized;
    }

    public boolean isTimeNormalized() {
        return hasBeenTimeNormalized;
    }

    /**
     * Records the ECU's serial number and ID as the data source, then builds the TOC from the base
     * table followed by the extra table; that order fixes the column order of the streamed values.
     */
    public synchronized void readECUTOC() throws IOException {
        ECU ecu = Environment.getECU();

        Vector baseTable = ecu.getBase();
        Vector extraTable = ecu.getTable();
        sourceSerialNum = ecu.getSerialNum(true);
        sourceECUID = ecu.getECUID(true);

        setNewTOC(ecu.getECUID(true), baseTable, extraTable, false, true);
        haveECUTOC = true;
    }

    private synchronized void writeTOC(DataOutputStream os) throws IOException {
        String tocVals[] = toc.getVals();
        os.writeInt(tocVals.length);
        for (int i = 0; i < tocVals.length; i++)
            os.writeUTF(tocVals[i]);
    }

    /**
     * File TOCs hold value names rather than addresses, so all names go into the base list and are
     * resolved by name without alias lookup. haveECUTOC is cleared because the ECU may not be
     * streaming these values.
     */
    private synchronized void readTOC(int ecuid, DataInputStream is) throws IOException {
        int len = is.readInt();
        String[] tocVals = new String[len];
        Vector baseAddrs = new Vector();
        for (int i = 0; i < tocVals.length; i++) {
            tocVals[i] = is.readUTF();
            baseAddrs.add(tocVals[i]);
        }
        Vector extraAddrs = new Vector();
        setNewTOC(ecuid, baseAddrs, extraAddrs, true, false);
        haveECUTOC = false;
    }

    /**
     * Maps each TOC name back to its ECU address for the ECU's table, keeping TOC order.
     */
    private synchronized Vector createAddrsFromTOC(TOC toc) {
        String[] names = toc.getVals();
        int ecuid = toc.getECUID();
        Vector table = new Vector();
        for (int i = 0; i < names.length; i++) {
            ECULocation loc = ECUMap.getLocByName(ecuid, names[i]);
            table.addElement(new Integer(loc.getAddress()));
        }
        return table;
    }

    public void forceNewTOC(TOC newTOC) {
        setNewTOC(newTOC.getECUID(), newTOC.getValsVector(), new Vector(), true, false);
    }

    /**
     * Builds toc names and the parallel toclocs array in the same pass, base entries first, so
     * toclocs[i] gives the location, and so the byte width, of TOC entry i. Listeners get
     * TOC_RESET before DATA_RESET, because existing blocks may no longer match the new layout.
     */
    private synchronized void setNewTOC(int ecuid, Vector baseTableAddrs, Vector extraTableAddrs, boolean addrsAreNames, boolean doAliasLookup) {
        Vector tmpNames = new Vector();
        Vector tmpLocs = new Vector();
        resolveAddrs(ecuid, baseTableAddrs, tmpNames, tmpLocs, addrsAreNames, doAliasLookup);
        resolveAddrs(ecuid, extraTableAddrs, tmpNames, tmpLocs, addrsAreNames, doAliasLookup);
        String[] tocVals = new String[tmpNames.size()];
        tmpNames.copyInto(tocVals);
        toc = new TOC(ecuid, tocVals);
        toclocs = new ECULocation[tmpLocs.size()];
        tmpLocs.copyInto(toclocs);
        fireDatasetEvent(DatasetEvent.TOC_RESET);
        fireDatasetEvent(DatasetEvent.DATA_RESET);
    }

    /**
     * Builds names only; a null location list tells resolveAddrs not to collect locations.
     */
    private static TOC genTOC(int ecuid, Vector tableAddrs, boolean addrsAreNames, boolean doAliasLookup) {
        Vector tmpTOC = new Vector();
        resolveAddrs(ecuid, tableAddrs, tmpTOC, null, addrsAreNames, doAliasLookup);
        String[] tocVals = new String[tmpTOC.size()];
        tmpTOC.copyInto(tocVals);
        return new TOC(ecuid, tocVals);
    }

    // doAliasLookup is false if we want the raw ECU TOCs
    private static void resolveAddrs(int ecuid, Vector addrs, Vector addrNames, Vector addrLocs, boolean addrsAreNames, boolean doAliasLookup) {
        for (int i = 0; i < addrs.size(); i++) {
            ECULocation loc = null;
            if (addrsAreNames) {
                loc = ECUMap.getLocByName(ecuid, (String) addrs.elementAt(i));
            } else {
                loc = ECUMap.getLocByAddr(ecuid, (Integer) addrs.elementAt(i));
                if (doAliasLookup)
                    loc = ECUMap.getLastAlias(loc);
            }
            if (addrLocs != null)
                addrLocs.addElement(loc);
            addrNames.addElement(loc.getName());
        }
    }

    /**
     * reset runs before the listener is registered, so the first ECU event finds a fully reset
     * dataset.
     */
    private Dataset() {
        reset();
        Environment.getECU().addECUListener(this);
    }

    public void ecuChanged(ECUEvent e) {
        // OFFLINE marks the TOC stale. ONLINE refreshes the source serial number and ECU ID, and
        // a failure there leaves the old values.
        if (e.getID() == ECUEvent.STREAM_ON) {
            // Stream data is taken only while streaming, by adding and removing this dataset as a
            // command input listener on STREAM_ON and STREAM_OFF.
            Environment.getECU().addCmdInputListener(this);
        } else if (e.getID() == ECUEvent.STREAM_OFF) {
            Environment.getECU().removeCmdInputListener(this);
        } else if (e.getID() == ECUEvent.OFFLINE) {
            haveECUTOC = false;
        } else if (e.getID() == ECUEvent.ONLINE) {
            ECU ecu = Environment.getECU();
            try {
                sourceSerialNum = ecu.getSerialNum(true);
                sourceECUID = ecu.getECUID(true);
                Environment.setLastConnectedSerialNum(sourceSerialNum);
            } catch (Exception ex) {
            }
        }
    }

    public void gotECUCmd(ECUCmd cmd) {
    }

    /**
     * Incoming data is ignored when not capturing but a named data set is already loaded or saved,
     * so live data is not appended to a file's blocks. Layout: a 16-bit big-endian clock at off,
     * then one value per TOC entry, one or two bytes each as given by toclocs; two-byte values are
     * big-endian and move bufind an extra step.
     */
    public void gotStreamData(int[] buf, int off, int len) {
        if (captureOS == null && hasData() && filename != null)
            return;

        int toclen = toc.getVals().length;
        float[] vals = new float[toclen + 1];

        // Decode the values
        for (int valind = 0, bufind = off + 2; valind < toclen; valind++, bufind++) {
            if (toclocs[valind].getWidth() == 1) {
                vals[valind + 1] = buf[bufind];
            } else {
                vals[valind + 1] = (float) (buf[bufind] * 256 + buf[bufind + 1]);
                bufind++;
            }
        }

        // Count time
        int currBlockClock = buf[off] * 256 + buf[off + 1];
        if (firstBlock) {
            lastBlockClock = currBlockClock;
            totalBlockTime = 0;
            firstBlock = false;
        }
        if (currBlockClock >= lastBlockClock)
            totalBlockTime += (currBlockClock - lastBlockClock) * 4.0f;
        else
            totalBlockTime += ((65536 - lastBlockClock) + currBlockClock) * 4.0f;
        lastBlockClock = currBlockClock;
        vals[0] = totalBlockTime;

        // Turn that beauty into a data block
        Datablock block = new Datablock(vals);

        // Handle capturing
        if (dumpAll || captureOS == null) {
            // Pass everything on if we're just listening
            dumpCapturedBlock(block);
        } else {
            // Auto-frame capture: nothing is kept until the speed drops below 0.1; stopped blocks
            // fill the ring buffer, overwriting the oldest. The first moving block flushes the
            // buffer oldest first, then every block is written. Once speed has passed 50 and more
            // than 200 blocks have failed to beat the maximum, the capture stops and is framed. A
            // stop before reaching 50 restarts the capture file.
            float speed = captureSpeedCalc.next(block.getValues());
            if (writeState == PRE_ZERO_WAIT) {
                // Wait for the car to dip to 0...
                if (speed < 0.1f)
                    writeState = ZERO_WAIT;
            } else if (writeState == ZERO_WAIT) {
                // Hit the min... backup & write data
                blockBuffStopInd = (blockBuffStopInd + 1) % BlockBuffSize;
                if (blockBuffStopInd == blockBuffStartInd)
                    blockBuffStartInd = (blockBuffStartInd + 1) % BlockBuffSize;
                blockBuff[blockBuffStopInd] = block;

                // If the heat is rising, go ahead and dump all the data
                if (speed > 0.1f) {
                    for (int i = blockBuffStartInd; i != blockBuffStopInd; i = (i + 1) % BlockBuffSize) {
                        if (blockBuff[i] != null)
                            dumpCapturedBlock(blockBuff[i]);
                    }
                    if (blockBuff[blockBuffStopInd] != null)
                        dumpCapturedBlock(blockBuff[blockBuffStopInd]);
                    writeState = WRITE_DATA;
                }
            } else if (writeState == WRITE_DATA) {
                // Collect data till the speed crest has passed
                dumpCapturedBlock(block);
                if (!thresholdHit && speed > 50.0f)
                    thresholdHit = true;
                if (speed > maxSpeed) {
                    maxSpeed = speed;
                    blocksLessThanMaxSpeed = 0;
                } else {
                    blocksLessThanMaxSpeed++;
                }
                if (thresholdHit && blocksLessThanMaxSpeed > (200)) {
                    // Crest passed?  Go to full stop
                    try {
                        stopCapture();
                    } catch (Throwable t) {
                    }
                    try {
                        autoFrame();
                    } catch (Throwable t) {
                    }
                } else if (!thresholdHit && speed < 0.1f) {
                    // False start?  Restart capture
                    try {
                        // captureOS must be closed and cleared before _startCaptureOS opens the
                        // same file again; the restart also clears the blocks shown so far.
                        captureOS.close();
                        captureOS = null;
                        _startCaptureOS(filename);
                    } catch (Throwable t) {
                        System.err.println("Reset capture file failed: " + t);
                    }
                    writeState = PRE_ZERO_WAIT;
                }
            } else {
                System.err.println("Invalid state!");
            }
        }
    }

    /**
     * Reads captureOS once into a local so a concurrent stop cannot null it between check and use.
     * A failed write is reported and the block is still kept in memory and sent to listeners.
     */
    private void dumpCapturedBlock(Datablock block) {
        DataOutputStream os = captureOS;
        if (os != null) {
            float[] vals = block.getValues();
            try {
                os.writeInt(DATABLOCK_TAG);
                for (int i = 0; i < vals.length; i++)
                    os.writeFloat(vals[i]);
            } catch (Throwable t) {
                System.err.println("Failed to write capture data: " + t);
            }
        }

        // dump it to the screen
        dataBlocks.addElement(block);
        blockEvent.setDatablock(block);
        fireDatasetChanged(blockEvent);
    }

    public String getFilename() {
        return filename;
    }

    public String getNotes() {
        return userNotes;
    }

    /**
     * Null is stored as an empty string, and NOTES_UPDATE fires only when the text really changes.
     */
    public void setNotes(String _text) {
        if (_text == null)
            _text = "";
        if (userNotes == null)
            userNotes = "";
        boolean sendUpdate = !(userNotes.equals(_text));
        userNotes = _text;
        if (sendUpdate)
            fireDatasetEvent(DatasetEvent.NOTES_UPDATE);
    }

    public long getCreateTime() {
        return createTime;
    }


    public void setCreateTime(long _time) {
        createTime = _time;
    }

    protected void fireDatasetEvent(int id) {
        fireDatasetChanged(new DatasetEvent(this, id));
    }

    /**
     * EventListenerList stores class and listener pairs in one array, so the loop steps by 2 from
     * the end; the most recently added listener is notified first.
     */
    protected void fireDatasetChanged(DatasetEvent e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DatasetListener.class) {
                ((DatasetListener) listeners[i + 1]).datasetChanged(e);
            }
        }
    }
}

/*
 * Runs the ECU menu's command threads against one emulator process, started for the whole class on
 * a free port that the prefs hand to the program before the shared main frame is built. Most tests
 * call runCommand twice on one command: the first answers the dialog on the event thread and
 * presses OK, which pushes the data, then restart() brings the emulator back on its saved memory
 * and the second reads the dialog's value. The emulator field and the emulator's saved memory are
 * shared by all tests, so a test that sets a Miscellaneous toggle sets it back at its end.
 * OneGEcuTest reuses answerMisc and shownInMisc.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ECU menu's jobs against the Fake95V2ECU emulator. Each table job writes through its command
 * thread with the dialog answered as a user would, and reads the value back from the emulator
 * after a restart on its saved memory, so that it does not come from the program's cache.
 */
public class EcuJobsTest
{
    /**
     * Names the emulator's class for startEmulator and restartEmulator, and its replay file
     * EMULATOR.dat.
     */
    static final String EMULATOR = "Fake95V2ECU";
    static MainFrameJFC frame;
    /**
     * Reassigned by every restart, so stop() destroys the process that runs at that time.
     */
    static Process emulator;

    @BeforeClass
    public static void start() throws Exception
    {
        // Must come before loadProps, because startEmulator sets emulatorPort, which goes into the
        // portID pref.
        emulator = TestSupport.startEmulator(EMULATOR);
        TestSupport.loadProps("portID=" + TestSupport.emulatorPort + "\n", "");
        frame = new MainFrameJFC();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // Going offline ends the emulator's client connection, and destroy then ends the process
        // if it is still running.
        Environment.getECU().setOnline(false);
        emulator.destroy();
    }

    static void restart() throws Exception
    {
        // Keeping the returned process in the field lets later restarts and stop() act on the new
        // emulator.
        emulator = TestSupport.restartEmulator(emulator, EMULATOR);
    }

    @Test
    public void onlineReadsIdSerialAndCapabilities() throws Exception
    {
        ECU ecu = Environment.getECU();
        ecu.setOnline(true);
        assertTrue(ecu.isOnline());
        // The ID and serial number come from the emulator's answers after going online.
        assertEquals(2, ecu.getECUID(true));
        assertEquals(0x1023, ecu.getSerialNum(true));
        // The emulator reports knock version 1 and RPM control version 2, but not RPM control
        // version 1.
        assertTrue(ecu.hasECUCapability(ECU.KNOCK_V1_CAPABILITY_MASK));
        assertTrue(ecu.hasECUCapability(ECU.RPM_CONTROL_V2_CAPABILITY_MASK));
        assertFalse(ecu.hasECUCapability(ECU.RPM_CONTROL_V1_CAPABILITY_MASK));
    }

    @Test
    public void timing() throws Exception
    {
        final TimingCommandThread command = new TimingCommandThread(frame);
        // Sets cell 3 of the timing dialog to 7; getData fills the dialog before it opens and OK
        // pushes the change.
        TestSupport.runCommand(command, new Runnable() { public void run() { command.tmgDiag.setValue(3, 7); } });
        restart();
        // A one-element array lets the anonymous Runnable, which can only capture final locals,
        // hand its result back.
        final int[] shown = new int[1];
        // The same command's getData fetches again from the restarted emulator, and this OK pushes
        // the unchanged value back.
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.tmgDiag.getValue(3); } });
        assertEquals(7, shown[0]);
    }

    @Test
    public void fuel() throws Exception
    {
        final FuelCommandThread command = new FuelCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.fuelDiag.setValue(2, 10); } });
        restart();
        final int[] shown = new int[1];
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.fuelDiag.getValue(2); } });
        assertEquals(10, shown[0]);
    }

    @Test
    public void airflowMAFCompAndSpeedDensity() throws Exception
    {
        final MAFCompCommandThread command = new MAFCompCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() {
            // Both the MAF compensation cell and the VE cell are written by a single OK.
            public void run() { command.mafCompDiag.setMAFValue(1, 5); command.mafCompDiag.setVEValue(0, 110); }
        });
        restart();
        final int[] shown = new int[2];
        TestSupport.runCommand(command, new Runnable() {
            public void run() { shown[0] = command.mafCompDiag.getMAFValue(1); shown[1] = command.mafCompDiag.getVEValue(0); }
        });
        assertArrayEquals(new int[] {5, 110}, shown);
    }

    @Test
    public void rpms() throws Exception
    {
        final RPMSCommandThread command = new RPMSCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() {
            public void run() { command.rpmDialog.setRevRPM(8000); command.rpmDialog.setClutchEnabled(true); }
        });
        restart();
        // Object[] because the values mix an int and a boolean, and autoboxing lets 8000 and true
        // compare by equals.
        final Object[] shown = new Object[2];
        TestSupport.runCommand(command, new Runnable() {
            public void run() { shown[0] = command.rpmDialog.getRevRPM(); shown[1] = command.rpmDialog.getClutchEnabled(); }
        });
        assertArrayEquals(new Object[] {8000, true}, shown);
    }

    @Test
    public void tps() throws Exception
    {
        final TPSCommandThread command = new TPSCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.tpsDialog.setTPSScale(150); } });
        restart();
        final int[] shown = new int[1];
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.tpsDialog.getTPSScale(); } });
        assertEquals(150, shown[0]);
    }

    @Test
    public void antilag() throws Exception
    {
        final ALSCommandThread command = new ALSCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.alsDialog.setRPM(4000); } });
        restart();
        final int[] shown = new int[1];
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.alsDialog.getRPM(); } });
        assertEquals(4000, shown[0]);
    }

    /** Raw timing 255 shows as 29, and OK without a change keeps it at the top of its byte. */
    @Test
    public void antilagKeepsTheTopTiming() throws Exception
    {
        ECU ecu = Environment.getECU();
        // Writes raw 255 through the ECU directly, without a dialog, so the command below starts
        // from that byte.
        int[] als = ecu.getALSTable();
        als[1] = 255;
        ecu.setALSTable(als);
        // The empty Runnable presses OK with nothing changed, so anything written back comes from
        // the dialog's own conversion.
        TestSupport.runCommand(new ALSCommandThread(frame), new Runnable() { public void run() {} });
        restart();
        // After the restart the table is read from the emulator's saved memory, where 255 must
        // still stand.
        assertEquals(255, ecu.getALSTable()[1]);
    }

    @Test
    public void knock() throws Exception
    {
        final KnockCommandThread command = new KnockCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() {
            public void run() { command.knockDialog.setRPM(3125); command.knockDialog.setTPS(50); }
        });
        restart();
        final int[] shown = new int[2];
        TestSupport.runCommand(command, new Runnable() {
            public void run() { shown[0] = command.knockDialog.getRPM(); shown[1] = command.knockDialog.getTPS(); }
        });
        assertArrayEquals(new int[] {3125, 50}, shown);
    }

    /** An odd speed must not lose half a unit on every OK. */
    @Test
    public void nitrousSpeedSurvivesOK() throws Exception
    {
        final N2OCommandThread command = new N2OCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.n2oDialog.setSpeed(63); } });
        restart();
        final int[] shown = new int[1];
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.n2oDialog.getSpeed(); } });
        assertEquals(63, shown[0]);
    }

    /** OK in Nitrous changes only its enable bit of the byte it shares with Normal FPS. */
    @Test
    public void nitrousOKKeepsNormalFPS() throws Exception
    {
        final MiscCommandThread misc = new MiscCommandThread(frame);
        // Sets Normal FPS first, so the shared byte has its bit set before Nitrous writes to it.
        answerMisc(misc, "Normal FPS", true);
        final N2OCommandThread command = new N2OCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.n2oDialog.setN2OEnable(true); } });
        restart();
        // getData alone refetches the tables from the restarted emulator without opening a dialog.
        misc.getData();
        // Both top bits of byte 5 must be set, so 0xC0 shows that neither the enable bit nor
        // Normal FPS was lost.
        assertEquals(0xC0, misc.n2oTable[5] & 0xC0);
        // Clears Normal FPS again, because the emulator's saved memory would carry it into later
        // tests.
        answerMisc(misc, "Normal FPS", false);
    }

    @Test
    public void dash() throws Exception
    {
        final DashCommandThread command = new DashCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() { public void run() { command.dashDialog.setKnockMIL(9); } });
        restart();
        final int[] shown = new int[1];
        TestSupport.runCommand(command, new Runnable() { public void run() { shown[0] = command.dashDialog.getKnockMIL(); } });
        assertEquals(9, shown[0]);
    }

    /** The EGR button writes its bit at once, and shows it when the dialog opens again. */
    @Test
    public void miscellaneousEGR() throws Exception
    {
        MiscCommandThread command = new MiscCommandThread(frame);
        answerMisc(command, "EGR", true);
        restart();
        // Bit 0x08 of the first misc byte must be set in the emulator's memory, not only in the
        // program's cache.
        assertEquals(0x08, Environment.getECU().getMiscTools()[0] & 0x08);
        assertTrue(shownInMisc(frame, "EGR"));
        // Turns EGR off again so the saved memory does not carry it into later tests.
        answerMisc(new MiscCommandThread(frame), "EGR", false);
    }

    /** Opens Miscellaneous anew and tells whether the toggle named button shows pressed. */
    static boolean shownInMisc(MainFrameJFC frame, final String button) throws Exception
    {
        final boolean[] shown = new boolean[1];
        final MiscCommandThread command = new MiscCommandThread(frame);
        // getData has to run before doSwing, which builds the dialog from the fetched data.
        command.getData();
        // The dialog is closed with "Done"; what doSwing returns is not used here.
        TestSupport.answerDialog(new java.util.concurrent.Callable() {
            public Object call() throws Exception { return command.doSwing(); }
        }, new Runnable() { public void run() { shown[0] = TestSupport.findButton(command.miscDialog, button).isSelected(); } }, "Done");
        return shown[0];
    }

    /** Opens Miscellaneous and sets the toggle named button to the state given. */
    static void answerMisc(final MiscCommandThread command, final String button, final boolean state) throws Exception
    {
        command.getData();
        TestSupport.answerDialog(new java.util.concurrent.Callable() {
            public Object call() throws Exception { return command.doSwing(); }
        }, new Runnable() {
            public void run() {
                // A click toggles the button, so it is pressed only when its state differs; a
                // second call with the same state changes nothing.
                if (TestSupport.findButton(command.miscDialog, button).isSelected() != state)
                    TestSupport.findButton(command.miscDialog, button).doClick();
            }
        }, "Done");
    }

    @Test
    public void dtcsReadAndClear() throws Exception
    {
        DTCCommandThread command = new DTCCommandThread(frame);
        command.getData();
        // The emulator reports two stored codes, 0x0301 and 0x1400, in that order.
        assertEquals(Arrays.asList(0x0301, 0x1400), command.dtcs);
        // Opens the DTC dialog and closes it with OK without clearing anything.
        TestSupport.runCommand(command, new Runnable() { public void run() {} });
        final DTCCommandThread clear = new DTCCommandThread(frame);
        clear.getData();
        TestSupport.answerDialog(new java.util.concurrent.Callable() {
            public Object call() throws Exception { return clear.doSwing(); }
        }, new Runnable() { public void run() { TestSupport.findButton(clear.dtcDialog, "Clear codes").doClick(); } }, "OK");
        // Reading again from the ECU must find no codes left.
        command.getData();
        assertEquals(0, command.dtcs.size());
    }

    /** Load from ECU, Save to disk, Load from disk, Save to ECU and Clear loaded config. */
    @Test
    public void ecuConfigFiles() throws Exception
    {
        ECU ecu = Environment.getECU();
        // fetchAll loads every table into the cache before saveAs writes them to the file.
        ecu.fetchAll();
        int[] timing = ecu.getIgnAdvTable();
        String file = new File("tables.ecu").getAbsolutePath();
        ecu.saveAs(file);
        int[] changed = (int[]) timing.clone();
        changed[0] = timing[0] + 5;
        // The cache is changed after the save, so the values checked next can only come from the
        // file.
        ecu.setIgnAdvTable(changed);

        ecu.load(file);
        assertTrue(ecu.isLoadedData());
        assertArrayEquals(timing, ecu.getIgnAdvTable());
        // pushAllCache writes the loaded tables to the emulator, so after the restart the file's
        // timing is what the emulator holds.
        ecu.pushAllCache();
        ecu.resetLoadedData();
        assertFalse(ecu.isLoadedData());
        restart();
        assertArrayEquals(timing, ecu.getIgnAdvTable());
    }

    /** Every column of the streamed blocks, the last one included, holds the replay's values. */
    @Test
    public void captureStreamsTheReplayAndWritesADatFile() throws Exception
    {
        Dataset dataset = Dataset.getInstance();
        // The replay is read from the emulatorDir property's directory, not from the temporary
        // copy the emulator runs in.
        dataset.load(new File(System.getProperty("emulatorDir"), EMULATOR + ".dat").getPath());
        Vector replay = new Vector(dataset.getDatablocks());
        // Restarts the emulator so the capture begins against a newly started process.
        restart();

        String file = new File("capture.dat").getAbsolutePath();
        dataset.startCapture(file);
        // Polls at most 200 times 50 ms, that is 10 seconds, until 30 blocks are there.
        for (int i = 0; i < 200 && dataset.getDatablocks().size() < 30; i++)
            Thread.sleep(50);
        dataset.stopCapture();
        Vector captured = new Vector(dataset.getDatablocks());
        assertTrue(captured.size() >= 30);
        // The first packets may pass before the program listens, so the capture is matched to
        // the replay row where it starts.
        float[] first = values(captured, 0);
        int start = 0;
        // Columns 1 to 9 are compared and column 0, the time, is left out; the bound replay.size()
        // - 30 keeps start + 29 inside the replay.
        while (start < replay.size() - 30
               && !Arrays.equals(Arrays.copyOfRange(values(replay, start), 1, 10), Arrays.copyOfRange(first, 1, 10)))
            start++;
        for (int i = 0; i < 30; i++) {
            // Replay rows are cut to 10 columns and their time made relative to the start row:
            // with start at 1000 and the next row at 1050, the expected times are 0 and 50.
            float[] expected = Arrays.copyOf(values(replay, start + i), 10);
            expected[0] -= values(replay, start)[0];
            // A tolerance of 0 demands exactly equal floats.
            assertArrayEquals(expected, values(captured, i), 0f);
        }

        dataset.load(file);
        assertEquals(captured.size(), dataset.getDatablocks().size());
        // The reloaded file names nine channels, one for each column after the time.
        assertEquals(9, dataset.getTOC().getVals().length);
    }

    /** An emulator without a replay file still answers once the captured values are set. */
    @Test
    public void capturedValuesWithoutReplayFile() throws Exception
    {
        File replay = new File(TestSupport.emulatorDir, EMULATOR + ".dat");
        File away = new File(TestSupport.emulatorDir, EMULATOR + ".away");
        // The rename is asserted, so the test does not go on with the replay file still in place.
        assertTrue(replay.renameTo(away));
        try {
            restart();
            ECU ecu = Environment.getECU();
            // After setting a one-entry table, the test expects getTable to return nothing.
            ecu.setTable(new Vector(Arrays.asList(0x9a)));
            assertEquals(0, ecu.getTable().size());
        } finally {
            // The finally block puts the replay back and restarts, so later tests get an emulator
            // with its replay.
            away.renameTo(replay);
            restart();
        }
    }

    static float[] values(Vector blocks, int index)
    {
        // Each element of blocks must be a Datablock, or the cast fails.
        return ((Datablock) blocks.elementAt(index)).getValues();
    }
}

/*
 * Tests the File menu, notes and the Display menu's data jobs on the Dataset singleton, which all
 * tests share with a main frame built once after loadProps with default prefs. Most tests first
 * load a datalog that TestSupport wrote through that same dataset, which replaces whatever an
 * earlier test left there. Dialog jobs go through the frame's CommandHandler and are answered on
 * the event thread, while the data jobs are called on the dataset directly and checked by
 * timestamps and by the values in columns 1 (3750000/rpm) and 3 (speed).
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JFileChooser;

import org.junit.BeforeClass;
import org.junit.Test;

/** File, notes and the Display menu's data jobs, through the Dataset and CommandHandler calls. */
public class FileJobsTest
{
    static MainFrameJFC frame;
    static Dataset dataset;

    @BeforeClass
    public static void start() throws Exception
    {
        TestSupport.loadProps("", "");
        frame = new MainFrameJFC();
        dataset = Dataset.getInstance();
    }

    @Test
    public void saveAsSaveLoadAndClose() throws Exception
    {
        dataset.load(TestSupport.writePull("open.dat"));
        // The TOC, create time and blocks are copied first, because reset below clears the
        // dataset.
        String[] toc = dataset.getTOC().getValsCopy();
        long created = dataset.getCreateTime();
        Vector blocks = new Vector(dataset.getDatablocks());

        String copy = new File("copy.dat").getAbsolutePath();
        dataset.saveAs(copy);
        // The notes typed after saveAs go into the file that save writes, which is now the copy.
        dataset.setNotes("typed after Save As");
        dataset.save();
        dataset.reset();
        assertFalse(dataset.hasData());
        assertNull(dataset.getFilename());

        dataset.load(copy);
        assertArrayEquals(toc, dataset.getTOC().getVals());
        assertEquals("typed after Save As", dataset.getNotes());
        // The create time survives saveAs, save and load.
        assertEquals(created, dataset.getCreateTime());
        assertEquals(blocks.size(), dataset.getDatablocks().size());
        for (int i = 0; i < blocks.size(); i++) {
            assertArrayEquals(((Datablock) blocks.elementAt(i)).getValues(),
                ((Datablock) dataset.getDatablocks().elementAt(i)).getValues(), 0f);
        }
    }

    /** File > Open with the .dat filter takes a file of the name typed that has no extension. */
    @Test
    public void openTakesAnExistingFileWithoutExtension() throws Exception
    {
        // writePull writes the file under a name with no extension.
        final File file = new File(TestSupport.writePull("noext"));
        TestSupport.answerDialog(new Callable() {
            public Object call() { frame.handler.doFileOpen(); return null; }
        }, new Runnable() {
            public void run() {
                // The chooser is the first JFileChooser found in the dialog that shows.
                JFileChooser chooser = (JFileChooser) TestSupport.find(TestSupport.showingDialog(), JFileChooser.class).get(0);
                chooser.setFileFilter(CommonFileInfo.datFilter);
                chooser.setSelectedFile(file);
            }
        }, "Open");
        // The filename is the path as given, without an added .dat.
        assertEquals(file.getPath(), dataset.getFilename());
    }

    /** Edit > Notes: what is typed becomes the dataset's notes. */
    @Test
    public void notesDialogSetsTheNotes() throws Exception
    {
        dataset.load(TestSupport.writePull("notes.dat"));
        TestSupport.answerDialog(new Callable() {
            public Object call() { frame.handler.doProperties(); return null; }
        }, new Runnable() { public void run() { frame.handler.commentsDialog.setComments("new notes"); } }, "OK");
        assertEquals("new notes", dataset.getNotes());
    }

    /** Edit > Default notes: stored with a leading newline; notes equal to the old default follow. */
    @Test
    public void defaultNotes() throws Exception
    {
        // Notes equal to the old default are meant to follow the new default.
        Environment.setDefaultComment("\nold default");
        dataset.setNotes("\nold default");
        // Typed without a leading newline, the default is stored with one added.
        answerDefaultNotes("new default");
        assertEquals("\nnew default", Environment.getDefaultComment());
        assertEquals("\nnew default", dataset.getNotes());

        dataset.setNotes("my own notes");
        // Text that already starts with a newline gets no second one, and notes that differ from
        // the old default stay as they are.
        answerDefaultNotes("\nthird");
        assertEquals("\nthird", Environment.getDefaultComment());
        assertEquals("my own notes", dataset.getNotes());
    }

    static void answerDefaultNotes(final String text) throws Exception
    {
        TestSupport.answerDialog(new Callable() {
            public Object call() { frame.handler.doDefaultProperties(); return null; }
        }, new Runnable() { public void run() { frame.handler.defCommentsDialog.setComments(text); } }, "OK");
    }

    /** 40 blocks at standstill, a 40-block pull, then 40 blocks stopped again. */
    @Test
    public void autoframeCutsToThePull() throws Exception
    {
        float[] rpm = new float[120], speed = new float[120];
        for (int i = 0; i < 120; i++) {
            rpm[i] = 3000;
            // Speed rises from 1.5 at block 40 to 60 at block 79, the crest, and is 0 elsewhere.
            speed[i] = (i >= 40 && i < 80) ? (i - 39) * 1.5f : 0;
        }
        dataset.load(TestSupport.writeRun("frame.dat", rpm, speed));
        dataset.autoFrame();
        // 20 blocks before the last standstill block (39) and 20 after the crest (79) are kept
        assertEquals(79, dataset.getDatablocks().size());
        // Timestamps are rebased, so the first kept block is at time 0.
        assertEquals(0f, ((Datablock) dataset.getDatablocks().elementAt(0)).getTimestamp(), 0f);
        // Block 59 holds speed 60, the crest from block 79, so the kept range starts at original
        // block 20.
        assertEquals(60f, ((Datablock) dataset.getDatablocks().elementAt(59)).getValues()[3], 0f);
    }

    /** A log in which the car never moves has no pull to frame. */
    @Test
    public void autoframeRefusesDataWithoutAPull() throws Exception
    {
        // The speed array stays all zero, so the car never moves.
        float[] rpm = new float[30], speed = new float[30];
        for (int i = 0; i < 30; i++)
            rpm[i] = 900;
        dataset.load(TestSupport.writeRun("idle.dat", rpm, speed));
        try {
            dataset.autoFrame();
            fail();
        } catch (Exception e) {
            assertEquals("Inappropriate data for autoframe operation.", e.getMessage());
        }
        // After the refusal all 30 blocks are still there.
        assertEquals(30, dataset.getDatablocks().size());
    }

    /** A pull from 2000 to 5900 rpm, 37 ms apart. */
    static void loadPull() throws Exception
    {
        float[] rpm = new float[40], speed = new float[40];
        for (int i = 0; i < 40; i++) {
            rpm[i] = 2000 + i * 100;
            speed[i] = 10 + i;
        }
        // The blocks are 37000 µs apart, not the default 50000.
        dataset.load(TestSupport.writeRun("pull.dat", rpm, speed, 37000f));
    }

    @Test
    public void normalizeTimeSpacesBlocks50msApart() throws Exception
    {
        loadPull();
        dataset.normalizeTime();
        Vector blocks = dataset.getDatablocks();
        // 40 blocks at 37 ms span 39 × 37 = 1443 ms, so 50 ms steps give 0 to 1400 ms, that is 29
        // blocks.
        assertEquals(29, blocks.size());
        for (int i = 0; i < blocks.size(); i++)
            assertEquals(i * 50000f, ((Datablock) blocks.elementAt(i)).getTimestamp(), 0f);
    }

    @Test
    public void normalizeRPMSpacesBlocks8rpmApart() throws Exception
    {
        loadPull();
        dataset.normalizeRPM();
        Vector blocks = dataset.getDatablocks();
        // Column 1 holds 3750000/rpm, so dividing 3750000 by it gives the rpm back.
        assertEquals(2008f, 3750000f / ((Datablock) blocks.elementAt(0)).getValues()[1], 0.5f);
        for (int i = 1; i < blocks.size(); i++) {
            float rpm = 3750000f / ((Datablock) blocks.elementAt(i)).getValues()[1];
            float before = 3750000f / ((Datablock) blocks.elementAt(i - 1)).getValues()[1];
            // Each block is about 8 rpm above the one before.
            assertEquals(8f, rpm - before, 0.05f);
        }
    }

    /** Smooth RPM fills a run of held values and refuses, unchanged, a run of five. */
    @Test
    public void smoothRPM() throws Exception
    {
        float[] rpm = new float[20], speed = new float[20];
        for (int i = 0; i < 20; i++)
            rpm[i] = 2000 + (i < 5 || i > 7 ? i : 5) * 100;
        dataset.load(TestSupport.writeRun("smooth.dat", rpm, speed));
        dataset.smoothRPM();
        float[] mpr = new float[20];
        for (int i = 0; i < 20; i++)
            mpr[i] = ((Datablock) dataset.getDatablocks().elementAt(i)).getValues()[1];
        // Column 1 falls as rpm rises, so a strictly falling column means the held values were
        // filled.
        for (int i = 1; i < 20; i++)
            assertEquals(true, mpr[i] < mpr[i - 1]);

        for (int i = 5; i < 12; i++)
            rpm[i] = 2500;
        dataset.load(TestSupport.writeRun("rough.dat", rpm, speed));
        try {
            dataset.smoothRPM();
            fail();
        } catch (Exception e) {
            // The message carries the class name of a wrapped exception.
            assertEquals("java.lang.Exception: Too much variation in RPM signal", e.getMessage());
        }
        // Block 8 still holds 2500 rpm, so the refusal left the data unchanged.
        assertEquals(3750000f / 2500f, ((Datablock) dataset.getDatablocks().elementAt(8)).getValues()[1], 0.01f);
    }
}

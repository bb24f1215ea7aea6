/*
 * Runs display commands against one MainFrameJFC shared by all tests and the Calcset singleton.
 * Props are loaded once with CoolTmp ignored, and every test starts from a freshly loaded pull
 * file; loadLog replaces that data with a one-block log. The tests then check display names, units
 * and block values read back from the Calcset.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.DisplayDesc;
import com.daldeno.dsmlink.data.TOC;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Display > Display all and Display > Values with Props. */
public class DisplayJobsTest
{
    static MainFrameJFC frame;
    static Calcset calcset;

    @BeforeClass
    public static void start() throws Exception
    {
        // The props are loaded before the frame is built, so the ignore rule is already in place.
        TestSupport.loadProps("", "Display.ignore.CoolTmp=true\n");
        frame = new MainFrameJFC();
        calcset = Calcset.getInstance();
    }

    @Before
    public void loadPull() throws Exception
    {
        // Reloading before each test discards a log loaded by loadLog and any displays set by an
        // earlier test.
        Dataset.getInstance().load(TestSupport.writePull("display.dat"));
    }

    /** Saves and opens a one-block log of the 2G ECU with the columns given. */
    static void loadLog(String[] toc, float[] vals) throws Exception
    {
        Dataset dataset = Dataset.getInstance();
        dataset.forceNewTOC(new TOC(2, toc));
        dataset.getDatablocks().setSize(0);
        // Column 0 of vals is the time; {0, 1250, 200} gives time 0, RawMPR 1250 and InjOnTime
        // 200.
        dataset.getDatablocks().addElement(new Datablock(vals));
        String path = new File("log.dat").getAbsolutePath();
        // Saving and reloading the log sends the data through the normal load path before any
        // display is computed.
        dataset.saveAs(path);
        dataset.load(path);
    }

    static List names()
    {
        List names = new ArrayList();
        DisplayDesc[] descs = calcset.getDisplayDescs();
        for (int i = 0; i < descs.length; i++)
            names.add(descs[i].getName());
        return names;
    }

    /** The current displays first, then the other non-raw ones that the data allows, less the ignored. */
    @Test
    public void displayAllKeepsTheOrderRule()
    {
        // Two displays are set first so their order can be checked after Display all.
        calcset.setDisplayDescsByName(new String[] {"FrontO2", "RPM"});
        frame.handler.doDisplayAll();
        List names = names();
        assertEquals("FrontO2", names.get(0));
        assertEquals("RPM", names.get(1));
        assertTrue(names.contains("Speed"));
        assertTrue(names.contains("IntTemp"));
        assertFalse(names.contains("CoolTmp"));
        DisplayDesc[] descs = calcset.getDisplayDescs();
        // Checking starts at index 2 because the first two are the displays set above.
        for (int i = 2; i < descs.length; i++)
            assertFalse(descs[i].isRaw());
    }

    /** Values: Speed is chosen and OK sets it; Props switches it to kilometers. */
    @Test
    public void valuesChooseDisplaysAndPropsChangeTheirCalculation() throws Exception
    {
        calcset.setDisplayDescsByName(new String[] {"RPM"});
        final DisplayValuesCommandThread command = new DisplayValuesCommandThread(frame);
        TestSupport.runCommand(command, new Runnable() {
            public void run() {
                JList left = (JList) TestSupport.find(command.calcDialog, JList.class).get(0);
                left.setSelectedValue("Speed", true);
                // Runs inside the command: selects Speed in the left list and presses the arrow to
                // capture it.
                TestSupport.findButton(command.calcDialog, "-->").doClick();
            }
        });
        // Speed is appended after the existing RPM display.
        assertEquals("[RPM, Speed]", names().toString());
        float mph = speedAt(60);

        // The command gathers its data before its Swing step opens the dialog.
        command.getData();
        // Three nested answers: the values dialog opens, Speed is picked and Props is pressed,
        // Kilometer is chosen, and each dialog is closed with OK.
        TestSupport.answerDialog(new Callable() {
            public Object call() throws Exception { return command.doSwing(); }
        }, new Callable() {
            public Object call() throws Exception {
                JList right = (JList) TestSupport.find(command.calcDialog, JList.class).get(1);
                right.setSelectedValue("Speed", true);
                return TestSupport.answerDialog(new Callable() {
                    public Object call() { TestSupport.findButton(command.calcDialog, "Props").doClick(); return null; }
                }, new Runnable() {
                    public void run() {
                        ((JComboBox) TestSupport.find(TestSupport.showingDialog(), JComboBox.class).get(0)).setSelectedItem("Kilometer");
                    }
                }, "OK");
            }
        }, "OK");
        // The event queue is drained so the recalculation has finished before the values are read.
        TestSupport.flushEventThread();
        // A speed of 40 mph at block 60 should read about 64.36.
        assertEquals(mph * 1.609f, speedAt(60), 0.01f);
        assertEquals("kph", calcset.getDisplayDescs()[1].getUnits());
    }

    /** Torque and HP come from rpm and speed, so a log without speed does not offer them. */
    @Test
    public void displayAllNeedsSpeedForTorqueAndHP() throws Exception
    {
        loadLog(new String[] {"RawMPR", "InjOnTime"}, new float[] {0, 1250, 200});
        frame.handler.doDisplayAll();
        assertTrue(names().contains("RPM"));
        assertFalse(names().contains("Torque"));
        assertFalse(names().contains("HP"));
    }

    /** The gauge's volt table reads in order: 35 counts (0.686 V) lie between 10.98 and 11.27. */
    @Test
    public void aemGaugeRev1Interpolates() throws Exception
    {
        // The log holds time 0 and a gauge reading of 35 counts.
        loadLog(new String[] {"AEM-WBO2-gauge-r1"}, new float[] {0, 35});
        calcset.setDisplayDescsByName(new String[] {"AEMWBgaugeR1"});
        assertEquals(11.10f, ((Datablock) calcset.getDatablocks().elementAt(0)).getValues()[1], 0.01f);
    }

    static float speedAt(int index)
    {
        // Column 2 of a block is display 1, which is Speed in these tests.
        return ((Datablock) calcset.getDatablocks().elementAt(index)).getValues()[2];
    }
}

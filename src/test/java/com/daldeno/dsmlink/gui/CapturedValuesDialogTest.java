/*
 * Drives the captured-values dialog against an emulator process: tests move entries from the left
 * list to the right list, push them, and then check the ECU's address table, the dataset's table
 * of contents and the stored alias. The emulator and dialog are created once and shared, and each
 * test starts with an empty right list, so the results do not depend on the order the tests run
 * in.
 */
package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;

import com.daldeno.dsmlink.TestSupport;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the Fake95V2ECU emulator, whose replay file holds the extra columns RawThrotPos,
 * RawBatVolts, STFuelTrim and RawMDPSensor.
 */
public class CapturedValuesDialogTest
{
    static Process emulator;
    static CapturedValuesDialog dialog;

    @BeforeClass
    public static void startEmulator() throws Exception
    {
        emulator = TestSupport.startEmulator("Fake95V2ECU");
        TestSupport.loadProps("portID=" + TestSupport.emulatorPort + "\nautoECUCache=false\n", "");
        dialog = new CapturedValuesDialog(new JFrame());
    }

    @AfterClass
    public static void stopEmulator() throws Exception
    {
        Environment.getECU().setOnline(false);
        emulator.destroy();
    }

    /** Empties the captured list, as a user would with <-- */
    @Before
    public void clearCaptured() throws Exception
    {
        dialog.initialize();
        // Each removal of index 0 shrinks size(), so the loop ends once the list is empty.
        while (dialog.rightListModel.size() > 0) {
            dialog.rightList.setSelectedIndex(0);
            dialog.removeBtnPressed();
        }
    }

    @Test
    public void pushedExtrasBecomePartOfTheStream() throws Exception
    {
        add("RawThrotPos");
        add("RawBatVolts");
        dialog.pushUpdates();

        Vector table = Environment.getECU().getTable();
        // The ECU table holds, as Integers, just the addresses of the pushed extras, in the order
        // they were added.
        assertEquals(Arrays.asList(address("RawThrotPos"), address("RawBatVolts")), table);
        String[] toc = Dataset.getInstance().getECUTOC().getVals();
        // The two extras follow the nine entries already in the table of contents, at indexes 9
        // and 10, which makes 11 in all.
        assertEquals("RawThrotPos", toc[9]);
        assertEquals("RawBatVolts", toc[10]);
        assertEquals(11, toc.length);
    }

    @Test
    public void aliasIsStoredAndComesBackAsAliasOfReal() throws Exception
    {
        add("RawThrotPos");
        add("RawBatVolts");
        add("STFuelTrim");
        // Adding AVCR4BarSensor opens a dialog that is answered with OK, and the right list then
        // shows the entry as alias(real name), here for RawMDPSensor.
        TestSupport.answerDialog(new Callable() {
            public Object call() { select("AVCR4BarSensor"); dialog.addBtnPressed(); return null; }
        }, new Runnable() { public void run() {} }, "OK");
        assertEquals("AVCR4BarSensor(RawMDPSensor)", dialog.rightListModel.lastElement());

        dialog.pushUpdates();
        assertEquals("AVCR4BarSensor", Environment.getLastAliasName("RawMDPSensor"));
        // Index 12 is the 9 base entries plus the 3 extras added before it, so the alias is the
        // fourth pushed column.
        assertEquals("AVCR4BarSensor", Dataset.getInstance().getECUTOC().getVals()[12]);

        dialog.initialize();
        // After re-initializing, the alias is still there, and STFuelTrim, which is already
        // captured, is left out of the left list.
        assertEquals("AVCR4BarSensor(RawMDPSensor)", dialog.rightListModel.lastElement());
        assertEquals(-1, dialog.leftListModel.indexOf("STFuelTrim"));
    }

    static void add(String name)
    {
        select(name);
        dialog.addBtnPressed();
    }

    static void select(String name)
    {
        dialog.leftList.setSelectedIndex(dialog.leftListModel.indexOf(name));
    }

    /**
     * Boxes the address from map 2 so it can be compared with the Integer elements of the ECU
     * table.
     */
    static Integer address(String name)
    {
        ECULocation loc = ECUMap.getLocByName(2, name);
        return new Integer(loc.getAddress());
    }
}

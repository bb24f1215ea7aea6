package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;

import com.daldeno.dsmlink.TestSupport;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECULocation;
import com.daldeno.dsmlink.ecucomm.ECUMap;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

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
        assertEquals(Arrays.asList(address("RawThrotPos"), address("RawBatVolts")), table);
        String[] toc = Dataset.getInstance().getECUTOC().getVals();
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
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { select("AVCR4BarSensor"); dialog.addBtnPressed(); }
        });
        clickOKInAliasDialog();
        assertEquals("AVCR4BarSensor(RawMDPSensor)", dialog.rightListModel.lastElement());

        dialog.pushUpdates();
        assertEquals("AVCR4BarSensor", Environment.getLastAliasName("RawMDPSensor"));
        assertEquals("AVCR4BarSensor", Dataset.getInstance().getECUTOC().getVals()[12]);

        dialog.initialize();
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

    static Integer address(String name)
    {
        ECULocation loc = ECUMap.getLocByName(2, name);
        return new Integer(loc.getAddress());
    }

    /** Waits for the modal AliasSelectDialog and presses its OK on the first entry. */
    static void clickOKInAliasDialog() throws Exception
    {
        for (int i = 0; i < 100; i++) {
            Window[] windows = Window.getWindows();
            for (int j = 0; j < windows.length; j++) {
                if (windows[j] instanceof AliasSelectDialog && windows[j].isShowing()) {
                    final JButton ok = findButton(windows[j], "OK");
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { ok.doClick(); } });
                    TestSupport.flushEventThread();
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alias dialog");
    }

    static JButton findButton(Container container, String text)
    {
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JButton && text.equals(((JButton) comps[i]).getText()))
                return (JButton) comps[i];
            if (comps[i] instanceof Container) {
                JButton found = findButton((Container) comps[i], text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

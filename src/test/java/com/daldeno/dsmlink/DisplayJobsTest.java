package com.daldeno.dsmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.DisplayDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JList;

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
        TestSupport.loadProps("", "Display.ignore.CoolTmp=true\n");
        frame = new MainFrameJFC();
        calcset = Calcset.getInstance();
        Dataset.getInstance().load(TestSupport.writePull("display.dat"));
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
        calcset.setDisplayDescsByName(new String[] {"FrontO2", "RPM"});
        frame.handler.doDisplayAll();
        List names = names();
        assertEquals("FrontO2", names.get(0));
        assertEquals("RPM", names.get(1));
        assertTrue(names.contains("Speed"));
        assertTrue(names.contains("IntTemp"));
        assertFalse(names.contains("CoolTmp"));
        DisplayDesc[] descs = calcset.getDisplayDescs();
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
                TestSupport.findButton(command.calcDialog, "-->").doClick();
            }
        });
        assertEquals("[RPM, Speed]", names().toString());
        float mph = speedAt(60);

        command.getData();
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
        TestSupport.flushEventThread();
        assertEquals(mph * 1.609f, speedAt(60), 0.01f);
        assertEquals("kph", calcset.getDisplayDescs()[1].getUnits());
    }

    static float speedAt(int index)
    {
        return ((Datablock) calcset.getDatablocks().elementAt(index)).getValues()[2];
    }
}

/*
 * Tests the graph panel's legend check boxes, clipping the run at the slider, the default display
 * set, and how the x width is kept. The panel and a pulled data file are created once, with RPM as
 * the only default display; before each test the file is reloaded and the event thread is flushed,
 * so every test sees the full run even after a clip.
 */
package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.TestSupport;
import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.PersistedCaseProps;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JCheckBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphPanelTest
{
    static GraphPanel panel;
    static String path;

    /** The panel is built before a file is loaded, as in the main window. */
    @BeforeClass
    public static void buildPanel() throws Exception
    {
        TestSupport.loadProps("", "Display.default.RPM=true\n");
        panel = new GraphPanel(null);
        panel.turnOn();
        path = TestSupport.writePull("graph.dat");
    }

    @Before
    public void loadFile() throws Exception
    {
        Dataset.getInstance().load(path);
        // Flushing lets the panel's updates from the load run before a test reads the panel.
        TestSupport.flushEventThread();
    }

    @Test
    public void legendShowsTheDisplaysAndItsBoxesChooseTheExportColumns() throws Exception
    {
        ArrayList boxes = new ArrayList();
        findBoxes(panel, boxes);
        ArrayList names = new ArrayList();
        for (int i = 0; i < boxes.size(); i++)
            names.add(((JCheckBox) boxes.get(i)).getText());
        // There is one legend box per display, in order; AirFlow (index 1) is shown until its box
        // is clicked, RPM (index 0) stays shown, and index 3 is past the three displays.
        assertEquals(Arrays.asList("RPM", "AirFlow", "FrontO2"), names);
        assertTrue(panel.isDescDisplayed(1));

        ((JCheckBox) boxes.get(1)).doClick();
        assertFalse(panel.isDescDisplayed(1));
        assertTrue(panel.isDescDisplayed(0));
        assertFalse(panel.isDescDisplayed(3));
    }

    @Test
    public void clipKeepsTheBlocksFromAndToTheSliderBlock() throws Exception
    {
        float rpm30 = rpm(30), rpm40 = rpm(40);
        panel.updateGraphToIndex(30);
        panel.deleteToStart();
        TestSupport.flushEventThread();
        // Clipping to start at block 30 leaves 90 blocks, so the run holds 120; the old block 30
        // becomes block 0, and the slider's range shrinks to 0-89.
        assertEquals(90, Dataset.getInstance().getDatablocks().size());
        assertEquals(rpm30, rpm(0), 0.01f);
        assertEquals(0, panel.timeSlider.getValue());
        assertEquals(89, panel.timeSlider.getMaximum());

        panel.updateGraphToIndex(10);
        panel.deleteToEnd();
        TestSupport.flushEventThread();
        // Clipping to end at block 10 keeps blocks 0-10, 11 in all, and block 10 is the old block
        // 40 (30 + 10).
        assertEquals(11, Calcset.getInstance().getDatablocks().size());
        assertEquals(rpm40, rpm(10), 0.01f);
    }

    @Test
    public void defaultSetShowsOnlyTheDefaultDisplays()
    {
        // With the default set on, only RPM at index 0 is displayed; turning it off shows index 1
        // again.
        panel.setDefaultBoxes(true);
        assertTrue(panel.areDefaultBoxes());
        assertTrue(panel.isDescDisplayed(0));
        assertFalse(panel.isDescDisplayed(1));
        assertFalse(panel.isDescDisplayed(2));

        panel.setDefaultBoxes(false);
        assertTrue(panel.isDescDisplayed(1));
    }

    @Test
    public void committedWidthIsStoredAndPreviewIsNot() throws Exception
    {
        panel.setDisplayXWidth(5000000f);
        panel.setLastXWidth(20000000f);
        panel.setDisplayXWidth(3000000f);
        // The later setDisplayXWidth call changes only the shown width, so getLastXWidth, the
        // environment and the prefs file all keep the 2.0E7 from setLastXWidth.
        assertEquals(20000000f, panel.getLastXWidth(), 0f);
        assertEquals(20000000f, Environment.getGraphXScale(), 0f);
        assertEquals("2.0E7", new PersistedCaseProps("./dsmlink.prefs").getProperty("lastGraphXScale"));
    }

    static float rpm(int index)
    {
        return ((Datablock) Calcset.getInstance().getDatablocks().elementAt(index)).getValues()[1];
    }

    /**
     * Searches the component tree depth first, collecting check boxes in layout order; the
     * children of a check box are not searched.
     */
    static void findBoxes(Container container, ArrayList boxes)
    {
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof JCheckBox)
                boxes.add(comps[i]);
            else if (comps[i] instanceof Container)
                findBoxes((Container) comps[i], boxes);
        }
    }
}

/*
 * Tests the find dialog's forward search, from the slider's block, for RPM that stays above a
 * value for a given time. An 80-block run is loaded once with RPM 3000 in blocks 0-9 and 30-59 and
 * 1000 everywhere else; find opens the dialog, fills in its fields while it is showing, runs
 * findNext, and then closes it with Cancel.
 */
package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.TestSupport;
import com.daldeno.dsmlink.data.Dataset;

import java.util.concurrent.Callable;

import javax.swing.JFrame;

import org.junit.BeforeClass;
import org.junit.Test;

public class FindDialogTest
{
    static GraphPanel panel;
    static FindDialog dialog;

    /** RPM above 2500 in blocks 0-9 (0.45 s) and 30-59 (1.45 s), 50 ms apart. */
    @BeforeClass
    public static void loadFile() throws Exception
    {
        TestSupport.loadProps("", "");
        panel = new GraphPanel(null);
        panel.turnOn();
        float[] rpm = new float[80], speed = new float[80];
        for (int i = 0; i < 80; i++)
            rpm[i] = (i < 10 || (i >= 30 && i < 60)) ? 3000 : 1000;
        Dataset.getInstance().load(TestSupport.writeRun("find.dat", rpm, speed));
        TestSupport.flushEventThread();
        dialog = new FindDialog(new JFrame(), panel);
    }

    /** Finds RPM greater than 2500 for a second, from the slider's block. */
    static boolean find(int from) throws Exception
    {
        // The slider position is the block where the search starts.
        panel.updateGraphToIndex(from);
        final boolean[] found = new boolean[1];
        TestSupport.answerDialog(new Callable() {
            public Object call() { dialog.show(); return null; }
        }, new Runnable() {
            public void run() {
                dialog.valueTypeCombo.setSelectedItem("RPM");
                dialog.greaterLessEqualCombo.setSelectedIndex(0);
                dialog.valueText.setText("2500");
                dialog.timeText.setText("1");
                found[0] = dialog.findNext();
            }
        }, "Cancel");
        return found[0];
    }

    @Test
    public void findsTheStartOfTheFirstRunThatLastsLongEnough() throws Exception
    {
        assertTrue(find(0));
        // Blocks 0-9 last only 0.45 s, which is under the 1 s asked for, so the search moves on to
        // block 30, where blocks 30-59 last 1.45 s.
        assertEquals(30, panel.timeSlider.getValue());
    }

    /** A search that starts inside a run counts its duration from the first block it examines. */
    @Test
    public void runRestFromTheSliderIsTooShort() throws Exception
    {
        // From block 40, the rest of that run (blocks 40-59) lasts 0.95 s, which is under 1 s, and
        // no later run follows, so nothing is found and the slider stays at 40.
        assertFalse(find(40));
        assertEquals(40, panel.timeSlider.getValue());
    }
}

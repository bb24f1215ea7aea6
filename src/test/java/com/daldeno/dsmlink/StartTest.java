/*
 * Opens the main window as DSMLink.main does, with a datalog given as the initial file, and checks
 * that the file is loaded into both the Dataset and the Calcset singletons and named in the window
 * title.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Dataset;

import org.junit.Test;

public class StartTest
{
    /** The program's classes joined as DSMLink.main joins them, with a file on the command line. */
    @Test
    public void mainWindowOpensWithTheFileGiven() throws Exception
    {
        TestSupport.loadProps("", "");
        String path = TestSupport.writePull("start.dat");

        MainFrameJFC frame = new MainFrameJFC();
        frame.setInitialFilename(path);
        frame.setVisible(true);
        // setVisible queues work on the event thread, and this waits for it before the checks.
        TestSupport.flushEventThread();

        assertTrue(frame.isVisible());
        assertEquals(path, Dataset.getInstance().getFilename());
        // writePull writes 120 blocks, and Calcset must hold the same number.
        assertEquals(120, Dataset.getInstance().getDatablocks().size());
        assertEquals(120, Calcset.getInstance().getDatablocks().size());
        assertTrue(frame.getTitle().endsWith(path + MainFrameJFC.MAC_INFO));
        // dispose closes the window so it does not stay open in this JVM.
        frame.dispose();
    }
}

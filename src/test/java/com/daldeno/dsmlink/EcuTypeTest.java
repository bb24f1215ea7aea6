/*
 * Checks how the ECU type is chosen: with empty prefs files, DSMLink.main asks for the type and
 * the "1G ECU (1990-1994)" answer is stored as ECU ID 16. The main frame's type buttons then
 * switch the ID to 3 and back to 16.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.daldeno.dsmlink.data.Environment;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

public class EcuTypeTest
{
    /** The first start asks for the ECU type; ECU > Load/Save/Type changes it later. */
    @Test
    public void choiceIsStoredAsEcuId() throws Exception
    {
        // Empty prefs files make main ask for the ECU type.
        TestSupport.write(new File("dsmlink.prefs"), "");
        TestSupport.write(new File("calcroutines.prefs"), "");
        TestSupport.answerDialog(new Callable() {
            public Object call() { DSMLink.main(new String[0]); return null; }
        }, new Runnable() { public void run() {} }, "1G ECU (1990-1994)");
        assertEquals(16, Environment.getSelectedECUID());

        MainFrameJFC frame = new MainFrameJFC();
        frame.miType2GBtn.doClick();
        assertEquals(3, Environment.getSelectedECUID());
        frame.miType1GBtn.doClick();
        assertEquals(16, Environment.getSelectedECUID());
        // Changing the type leaves the ECU offline.
        assertFalse(Environment.getECU().isOnline());
    }
}

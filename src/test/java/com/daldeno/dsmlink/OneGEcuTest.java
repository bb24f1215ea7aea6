/*
 * Runs Miscellaneous against an emulator of the 1G ECU, with prefs that select ECU ID 16, and
 * reuses EcuJobsTest's helpers to set a toggle and to read it back in a newly opened dialog. The
 * emulator process is kept in this class's own field, so its restart goes through TestSupport
 * directly.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Environment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The 1G-only Miscellaneous toggles against the Fake93V1ECU emulator. */
public class OneGEcuTest
{
    static final String EMULATOR = "Fake93V1ECU";
    static MainFrameJFC frame;
    static Process emulator;

    @BeforeClass
    public static void start() throws Exception
    {
        emulator = TestSupport.startEmulator(EMULATOR);
        // selectedECUID=16 is written after loadProps's default selectedECUID=3, and the test
        // expects the later entry to take effect.
        TestSupport.loadProps("portID=" + TestSupport.emulatorPort + "\nselectedECUID=16\n", "");
        frame = new MainFrameJFC();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        Environment.getECU().setOnline(false);
        emulator.destroy();
    }

    /** The Openloop toggle writes misc bit 0x02 and shows it when the dialog opens again. */
    @Test
    public void openloopShowsTheStoredBit() throws Exception
    {
        // The emulator itself must answer with ID 16 before the 1G-only toggle is used.
        assertEquals(16, Environment.getECU().getECUID(true));
        EcuJobsTest.answerMisc(new MiscCommandThread(frame), "Openloop", true);
        // EcuJobsTest.restart would act on that class's field, so this test restarts its own
        // process.
        emulator = TestSupport.restartEmulator(emulator, EMULATOR);
        assertEquals(0x02, Environment.getECU().getFanControlBits() & 0x02);

        assertTrue(EcuJobsTest.shownInMisc(frame, "Openloop"));
    }
}

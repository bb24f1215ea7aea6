/*
 * Starts an emulated ECU process, writes a dsmlink.prefs that points at its port with zero delays
 * and the stream test turned on with no start delay and one loop, then launches the whole program
 * through main. It polls isStreaming on the ECU every 100 ms, up to 100 times or about ten
 * seconds, and stops the emulator before asserting, so a failed check still ends it.
 */
package com.daldeno.dsmlink;

import static org.junit.Assert.assertTrue;

import com.daldeno.dsmlink.data.Environment;

import java.io.File;

import org.junit.Test;

public class DebugStreamLoopTest
{
    /** debug.StartStopStreamTest=true in the prefs starts the stream stress loop with the program. */
    @Test
    public void loopStartsWhenThePrefsAskForIt() throws Exception
    {
        Process emulator = TestSupport.startEmulator("Fake95V2ECU");
        TestSupport.write(new File("dsmlink.prefs"), "selectedECUID=3\ninterByteDelayMillis=0\ninterCommandDelayMillis=0\n"
            + "portID=" + TestSupport.emulatorPort + "\ndebug.StartStopStreamTest=true\n"
            + "debug.StartStopStreamTest.StartUpDelaySecs=0\ndebug.StartStopStreamTest.LoopCount=1\n");
        DSMLink.main(new String[0]);
        boolean streamed = false;
        for (int i = 0; i < 100 && !streamed; i++) {
            streamed = Environment.getECU().isStreaming();
            Thread.sleep(100);
        }
        emulator.destroy();
        assertTrue(streamed);
    }
}

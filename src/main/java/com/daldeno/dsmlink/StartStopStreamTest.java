/*
 * Stress-tests ECU streaming by stopping and restarting capture again and again. After a startup
 * delay, each loop stops any running stream, reads two ECU memory bytes and exits if they differ
 * from the expected pair, then starts the stream and lets it run for a random time between the min
 * and max settings. Integer properties set the delay, the run-time bounds in seconds and the loop
 * count. Progress and errors go to the debug log, and the loop also ends when the stream cannot be
 * started.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECU;

import java.io.IOException;

public class StartStopStreamTest implements Runnable {
    MainFrameJFC mainFrame;

    /**
     * Each key is read through Environment.getIntProp, with its default given at the point of use.
     */
    private static final String MINSTREAMSECS_PROP = "debug.StartStopStreamTest.MinStreamSecs";
    private static final String MAXSTREAMSECS_PROP = "debug.StartStopStreamTest.MaxStreamSecs";
    private static final String STARTUPDELAY_PROP = "debug.StartStopStreamTest.StartUpDelaySecs";
    private static final String LOOPCOUNT_PROP = "debug.StartStopStreamTest.LoopCount";

    public StartStopStreamTest(MainFrameJFC _mainFrame) {
        mainFrame = _mainFrame;
    }

    public void run() {
        // Start up delay
        long startupDelayMillis =
		1000L * Environment.getIntProp(STARTUPDELAY_PROP, 5);
        // Dividing by 1000 gives whole seconds for the log.
        Debug.logLine("StartStopStreamTest: Waiting for startup delay of " + startupDelayMillis / 1000 + " seconds");
        try {
		// An interrupt is only logged, and the test goes on at once.
		Thread.sleep(startupDelayMillis);
        } catch (InterruptedException ie) {
		Debug.logException(ie);
        }

        Debug.logLine("StartStopStreamTest: Startup delay over, entering loop");

        ECU ecu = Environment.getECU();
        Dataset dataset = Dataset.getInstance();

        int count = 0;
        // The default -1 runs until a failure. A positive value counts down, and 0 or any other
        // negative value skips the loop.
        int loopCount = Environment.getIntProp(LOOPCOUNT_PROP, -1);

        while ((loopCount == -1) || (loopCount > 0)) {
                count++;

                Debug.logLine("StartStopStreamTest: -------------------------------");
                Debug.logLine("StartStopStreamTest: Loop count=" + count);

                // Ensure stream is stopped
                ensureStreamStopped(ecu, dataset);

                // MAGIC NUMBER sanity check
                try {

                // Read while the stream is stopped. Any pair other than 35 and 220 ends the loop,
                // but an IOException is only logged and the stream is still started.
                int chkVal1 = ecu.getLoc8(0xF19F);
                int chkVal2 = ecu.getLoc8(0xF19E);
                if ((chkVal1 != 35) || (chkVal2 != 220)) {
                        Debug.logErr("StartStopStreamTest: MAGIC NUMBER CHECK FAILED!");
                        break;
                }
                } catch (IOException ioe) {
                        Debug.logException(ioe);
                      }


                // Start stream
                if (startStream(ecu, dataset)) {
                        // stream started
                        long maxStreamTime =
		                1000L * Environment.getIntProp(MAXSTREAMSECS_PROP, 20);
                        long minStreamTime =
		                1000L * Environment.getIntProp(MINSTREAMSECS_PROP, 5);

                        // Picks a uniform delay in [min, max): with the defaults of 5 and 20 s, a
                        // Math.random() of 0.5 gives 12.5 s. If max is below min, the delay falls
                        // between max and min.
                        long delayTimeMillis = (long)(Math.random() * (maxStreamTime - minStreamTime)) + minStreamTime;
                        Debug.logLine("Letting stream run for " + delayTimeMillis / 1000 + " seconds");

                        try {
		                Thread.sleep(delayTimeMillis);
                        } catch (InterruptedException ie) {
		                Debug.logException(ie);
                        }
                } else {
                        Debug.logErr("StartStopStreamTest: FAILED TO START STREAM!!  GIVING UP!!");

                        // exit
                        break;
                }

                // Only a positive count is decremented, so -1 repeats forever.
                if (loopCount > 0)
                        loopCount--;

        }

        Debug.logLine("StartStopStreamTest: EXITTING!");
    }

    private void ensureStreamStopped(ECU ecu, Dataset dataset) {
        int streamStopTries = 0;

        // There is no try limit. Each attempt waits 2 s, but an exception from stopCapture skips
        // that wait and retries at once.
        while (ecu.isStreaming()) {
                // Stop stream if streaming
                Debug.logLine("StartStopStreamTest: Attempting to stop stream");
                try {
                    streamStopTries++;
                    dataset.stopCapture();
                    Thread.sleep(2000);
                } catch (Exception e) {
                    Debug.logException(e);
                }
        }
        
        if (streamStopTries > 0) {
            Debug.logLine("StartStopStreamTest: Streaming stopped after " + streamStopTries + " tries");
        }
        
        return;
    }
    
    private boolean startStream(ECU ecu, Dataset dataset) {
        int streamStartTries = 0;
        while (!(ecu.isStreaming())) {
                // Start stream if not streaming
                Debug.logLine("StartStopStreamTest: Attempting to start stream");
            try {
                streamStartTries++;
                // Every third attempt (3, 6, 9, …) first takes the ECU offline before capture is
                // started again.
                if (streamStartTries % 3 == 0) {
                    // Disconnect from ECU
                    ecu.setOnline(false);
                }
                // The counter rises before the attempt, so failed attempts also count toward the
                // limit. Attempt 31 returns false, which ends the test loop.
                if (streamStartTries <= 30) { // equal to 1 minute total attempt time
                    dataset.startCapture(null);
                    Thread.sleep(2000);
                } else {
                    return false;
                }
            } catch (Exception e) {
                Debug.logException(e);
            }
        }
        
        Debug.logLine("StartStopStreamTest: Streaming started after " + streamStartTries + " tries");
        
        return true;
    }
}

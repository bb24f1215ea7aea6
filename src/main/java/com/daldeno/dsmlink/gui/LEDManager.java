package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.ecucomm.ECUCmd;
import com.daldeno.dsmlink.ecucomm.ECUCmdInputStreamListener;
import com.daldeno.dsmlink.ecucomm.ECUCmdOutputStreamListener;
import com.daldeno.dsmlink.event.ECUEvent;
import com.daldeno.dsmlink.event.ECUListener;

import java.awt.Color;

import javax.swing.SwingUtilities;

/**
 * LEDManager listens to the ECU communication layer and determines
 * what color should be displayed on the toggleable LED.<br>
<pre>
 NONE = haven't done anything yet
 GRAY = No ECU connection
 YELLOW = ECU Command being sent
 RED = Bad reply from ECU
 GREEN = Good reply from ECU
 BLINK GREEN/GRAY = received unrequested stream data from ECU
</pre>
 */
public class LEDManager
    implements ECUListener, ECUCmdInputStreamListener,
    ECUCmdOutputStreamListener, Runnable
{
    //-------------------------------------------------------------------------
    public LEDManager(LED _led)
    {
        led = _led;

        //Just to be polite make sure the LED is off.
        makeLEDGray();

        new Thread(this).start();
        Environment.getECU().addECUListener(this);

    }

    //-------------------------------------------------------------------------
    public void run()
    {
        while (true)
        {
            // Any exception, including an interrupt of the wait, is dropped and the loop runs
            // again from the current state, so the thread never ends.
            try { doStateLoop(); }
            catch (Exception _e) {}
        }
    }

    //-------------------------------------------------------------------------
    /**
    * State loop.<br>
    */
    private synchronized void doStateLoop() throws Exception
    {
        //This is the default wakeup time. Basically no communication
        //activity.
        long sleepMillis = 60000;

        // Stream data may only start a flash during the idle wait in the NONE branch, so a flash
        // never replaces a command, a reply or a blink in progress.
        ignoreFlash = true;
        if(state == YELLOW)
        {
            // A command that gets no reply or other request within 5 seconds becomes RED when the
            // wait times out.
            sleepMillis = 5000;
            makeLEDYellow();
        }
        else if (state == GREEN)
        {
            sleepMillis = 2000;
            makeLEDGreen();
        }
        else if (state == RED)
        {
            makeLEDRed();
            sleepMillis = 4000;
        }
        else if (state == FLASH_OFF)
        {
            // FLASH_OFF shows gray for 200 ms, then FLASH_ON shows green for 200 ms, then the loop
            // returns to NONE, giving one blink.
            makeLEDGray();
            sleepMillis = 200;
        }
        else if (state == FLASH_ON)
        {
            makeLEDGreen();
            sleepMillis = 200;
        }
        else
        {
           //This is pretty much the default state. Check the connection
           // status and set the application state accordingly.
           if(connected)
           {
               makeLEDGreen();
           }
           else
           {
               makeLEDGray();
           }
           ignoreFlash = false;

           //Sit around for a while cause nothing is happening
           sleepMillis = 10000;
        }

        // Cleared just before waiting, so a value other than NONE afterwards can only come from a
        // listener that ran during the wait.
        newStateRequested = NONE;
        // Releases the monitor so the synchronized listener methods can post a request and wake
        // this thread; the timeout sets how long the current color is held.
        wait(sleepMillis);

        //If we were notified then we probably have a new state requested.
        if (newStateRequested != NONE)
            state = newStateRequested;
        else if(state == YELLOW)
            state = RED;
        else if(state == FLASH_OFF)
            state = FLASH_ON;
        else
            state = NONE;
    }

    //-------------------------------------------------------------------------
    //------ ECUCmdInputStreamListener-----------------------------------------
    //-------------------------------------------------------------------------
    public void gotECUCmd(ECUCmd _cmd)
    {
    }

    //-------------------------------------------------------------------------
    //------ ECUCmdInputStreamListener-----------------------------------------
    //-------------------------------------------------------------------------
    public synchronized void gotStreamData(int[] buf, int off, int len)
    {
        if(!ignoreFlash)
        {
            // A pending command or reply request takes priority and is not overwritten by a flash.
            if(newStateRequested == NONE)
            {
                newStateRequested = FLASH_OFF;
                notifyAll();
            }
        }
    }

    //-------------------------------------------------------------------------
    //------ ECUCmdOutputStreamListener----------------------------------------
    //-------------------------------------------------------------------------
    public void wroteECUCmdOutputData(int cnt)
    {
    }

    //-------------------------------------------------------------------------
    //------ ECUListener-------------------------------------------------------
    //-------------------------------------------------------------------------
    /** If we see that an ECU command is being sent then display
     * a yellow LED.
     */
    public synchronized void sendingECUCmd()
    {
        newStateRequested = YELLOW;
        notifyAll();
    }

    //-------------------------------------------------------------------------
    //------- ECUListener------------------------------------------------------
    //-------------------------------------------------------------------------
    /** For a new response display the corresponding good or bad reply LED.
    */
    public synchronized void gotReply(boolean good)
    {
        // A reply replaces a pending command request; the loop then holds green for 2 s or red for
        // 4 s before going idle.
        if (good)
            newStateRequested = GREEN;
        else
            newStateRequested = RED;

        notifyAll();
    }

    //-------------------------------------------------------------------------
    //------- ECUListener------------------------------------------------------
    //-------------------------------------------------------------------------
    public synchronized void ecuChanged(ECUEvent e)
    {
        // NEWSTREAMS subscribes to stream and command data and marks the link connected; OFFLINE
        // undoes both. The wakeup posts no state, so the loop drops its current color and rechecks
        // connected in the idle branch, except YELLOW, which moves to RED first.
        if(e.getID() == ECUEvent.NEWSTREAMS)
        {
            //we're listening to streaming data now
            Environment.getECU().addCmdInputListener(this);

            //we care when we send a command to the ECU now
            Environment.getECU().addCmdOutputListener(this);

            connected = true;
            notifyAll();
        }
        else if(e.getID() == ECUEvent.OFFLINE)
        {
            Environment.getECU().removeCmdInputListener(this);
            Environment.getECU().removeCmdOutputListener(this);

            connected = false;
           notifyAll();
        }
    }

    //------------------------------------------------------------------------
    static Color yellowColor = new Color(255,220,0);
    /**
     * Every colored state uses its own on color with gray as the off color; only the on color
     * differs between them.
     */
    Runnable yellowUpdater = new Runnable()
    {
        public void run()
        {
            led.setOnColor(yellowColor);
            led.setOffColor(Color.gray);
            led.setOn(true);
            led.repaint();
        }
    };

    protected synchronized void makeLEDYellow()
    {
        // Swing components must be changed on the event dispatch thread, so the state thread only
        // queues the update.
        SwingUtilities.invokeLater(yellowUpdater);
    }

    //------------------------------------------------------------------------
    static Color redColor = Color.red;
    Runnable redUpdater = new Runnable()
    {
        public void run()
        {
            led.setOnColor(redColor);
            led.setOffColor(Color.gray);
            led.setOn(true);
            led.repaint();
        }
    };

    protected synchronized void makeLEDRed()
    {
        SwingUtilities.invokeLater(redUpdater);
    }

    //------------------------------------------------------------------------
    static Color greenColor = Color.green;
    Runnable greenUpdater = new Runnable()
    {
        public void run()
        {
            led.setOnColor(greenColor);
            led.setOffColor(Color.gray);
            led.setOn(true);
            led.repaint();
        }
    };

    protected synchronized void makeLEDGreen()
    {
        SwingUtilities.invokeLater(greenUpdater);
    }

    //------------------------------------------------------------------------
    static Color grayColor = Color.gray;
    Runnable grayUpdater = new Runnable()
    {
        public void run()
        {
            // Gray sets both colors and turns the LED off, so it looks the same whichever state is
            // painted.
            led.setOnColor(grayColor);
            led.setOffColor(grayColor);
            led.setOn(false);
            led.repaint();
        }
    };

    //------------------------------------------------------------------------
    protected synchronized void makeLEDGray()
    {
        SwingUtilities.invokeLater(grayUpdater);
    }

    //-------------------------------------------------------------------------
    /** We haven't made a decision about what we display in the LED yet. */
    static final int NONE = 0;

    /** LED is Gray representing No ECU connection. */
    static final int GRAY = 1;

    /** LED is Yellow representing ECU Command being sent. */
    static final int YELLOW = 2;

    /** LED is Green representing Good reply from the ECU. */
    static final int GREEN = 3;

    /** LED is Red representing bad reply from the ECU. */
    static final int RED = 4;

    /** The LED is flashing Gray. */
    static final int FLASH_OFF = 5;

    /** The LED is flashing Green. */
    static final int FLASH_ON = 6;

    //-------------------------------------------------------------------------
    /** This is the LED instance that we're manipulating. */
    LED led = null;

    /** A new queued-up state change. */
    int newStateRequested = NONE;

    /** The state of the LED component. This will be one of
    the final integers from this class. */
    int state = NONE;

    /** Should we ignore new flashing from the stream. */
    boolean ignoreFlash = false;

    /** Are we currently connected to the ECU. */
    boolean connected = false;

}

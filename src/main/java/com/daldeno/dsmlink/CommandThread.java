/*
 * Runs an ECU command in three phases: getData on a new worker thread, doSwing on the Swing event
 * thread, and pushData on another new worker thread. doWork shows a wait cursor, disables the
 * frame's enabled components and starts the chain. Each runner starts the next phase only when the
 * previous one returns true; otherwise, or when any Throwable is caught, it queues cleanupRunner.
 * cleanupRunner restores the cursor and re-enables components, routing through failureRunner for
 * an error dialog when failureException was set. Subclasses pass results between phases through
 * their own fields.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.ecucomm.IncompatibleException;
import com.daldeno.dsmlink.ecucomm.NotLoadedException;
import com.daldeno.dsmlink.ecucomm.NotSupportedException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class CommandThread
{
    public CommandThread(MainFrameJFC _parentFrame)
    {
        parentFrame = _parentFrame;
    }
    
    /**
     * Returning false skips doSwing and pushData and goes straight to cleanup.
     */
    public abstract boolean getData()
        throws Exception;

    /**
     * Runs on the event thread, so it can show modal dialogs. Returning true starts pushData on a
     * new thread.
     */
    public abstract boolean doSwing()
        throws Exception;

    /**
     * Cleanup is queued afterward whether this returns or throws.
     */
    public abstract void pushData()
        throws Exception;
    
    MainFrameJFC parentFrame = null;
    /**
     * doWork clears this and a failing phase sets it. cleanupRunner reads it to choose between
     * showing the error dialog and simply re-enabling the frame.
     */
    Throwable failureException = null;
    
    /**
     * getData may block on ECU reads, so it runs off the event thread and posts the next step back
     * with invokeLater.
     */
    Runnable getDataRunner = new Runnable()
        {
            public void run()
            {
                try
                {
                    if (getData())
                    {
                        SwingUtilities.invokeLater(doSwingRunner);
                    }
                    else
                    {
                        SwingUtilities.invokeLater(cleanupRunner);
                    }
                }
                catch (Throwable t)
                {
                    failureException = t;
                    SwingUtilities.invokeLater(cleanupRunner);
                }
            }
        };

    Runnable doSwingRunner = new Runnable()
        {
            public void run()
            {
                try
                {
                    if (doSwing())
                    {
                        new Thread(pushDataRunner).start();
                    }
                    else
                    {
                        SwingUtilities.invokeLater(cleanupRunner);
                    }
                }
                catch (Throwable t)
                {
                    failureException = t;
                    SwingUtilities.invokeLater(cleanupRunner);
                }
            }
        };

    Runnable pushDataRunner = new Runnable()
        {
            public void run()
            {
                try
                {
                    pushData();
                }
                catch (Throwable t)
                {
                    failureException = t;
                    // The return inside the catch still runs the finally block, so cleanup is
                    // queued on failure as well.
                    return;
                }
                finally
                {
                    SwingUtilities.invokeLater(cleanupRunner);
                }
            }
        };
    
    Runnable cleanupRunner = new Runnable()
        {
            public void run()
            {
                parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                if (failureException != null)
                {
                    // The error is shown from a separately queued event. failureRunner re-enables
                    // the frame only after the modal message dialog is dismissed.
                    SwingUtilities.invokeLater(failureRunner);
                }
                else
                {
                    setAllEnabled(parentFrame, true);
                }
            }
        };
        
    Runnable failureRunner = new Runnable()
        {
            public void run()
            {
                handleECUException(failureException, parentFrame);
                setAllEnabled(parentFrame, true);
            }
        };

    /**
     * Logs the throwable, then chooses a message by type. The three ECU exception types are
     * checked before IOException, and anything else falls back to the throwable's toString.
     */
    public static final void handleECUException(Throwable e, JFrame pFrame)
    {
        Debug.logException(e);

        if (e instanceof NotLoadedException)
        {
            JOptionPane.showMessageDialog(pFrame, "Loaded file does not contain requested data.\nClose data file first to access ECU.", "FAILED", JOptionPane.ERROR_MESSAGE);
        }
        else if (e instanceof IncompatibleException)
        {
            JOptionPane.showMessageDialog(pFrame, "Loaded data is not compatible with ECU feature set.", "FAILED", JOptionPane.ERROR_MESSAGE);
        }
        else if (e instanceof NotSupportedException)
        {
            JOptionPane.showMessageDialog(pFrame, "ECU does not support requested operation.", "FAILED", JOptionPane.ERROR_MESSAGE);
        }
        else if (e instanceof IOException)
        {
            JOptionPane.showMessageDialog(pFrame, "IO failed: "+e.getMessage(), "FAILED", JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            JOptionPane.showMessageDialog(pFrame, "Failed: "+e, "FAILED", JOptionPane.ERROR_MESSAGE);
        }
    }

    public final void doWork()
    {
        // change mouse so we know it's working
        parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // freeze gui
        setAllEnabled(parentFrame, false);
        // Cleared before the worker starts, so a failure from an earlier run is not reported
        // again.
        failureException = null;
        
        Thread tmpThread = new Thread(getDataRunner);
        tmpThread.start();
    }
    
    /**
     * Records the components this object disabled. Each entry maps a component to itself and
     * Hashtable.contains checks values, so the table acts as a set.
     */
    Hashtable disabledComponents = new Hashtable();
    /**
     * When disabling, the record is cleared first so it tracks only this pass. When enabling, it
     * is cleared afterwards, which drops entries the walk did not reach.
     */
    void setAllEnabled(Container container, boolean enabled)
    {
        if (!enabled)
        {
            disabledComponents.clear();
        }

        _setAllEnabled(container, enabled);

        if (enabled)
        {
            disabledComponents.clear();
        }
    }

    /**
     * Walks child containers depth-first before handling the container itself. A component that
     * was already disabled before the freeze is never recorded, so it stays disabled when the
     * frame is re-enabled.
     */
    void _setAllEnabled(Container container, boolean enabled)
    {
        Component[] comps = container.getComponents();
        int num = comps.length;
        for (int i=0; i<num; i++)
        {
            if (comps[i] instanceof Container)
            {
                _setAllEnabled((Container)comps[i], enabled);
            }
        
            // JFrame children are never disabled, and when enabling, only components found in the
            // record are touched.
            if (enabled || comps[i] instanceof JFrame)
            {
                // only re-enable what this thread disabled itself
                if (enabled && disabledComponents.contains(comps[i]))
                {
                    comps[i].setEnabled(true);
                    disabledComponents.remove(comps[i]);
                }
            }
            else
            {
                if (comps[i].isEnabled())
                {
                    comps[i].setEnabled(false);
                    disabledComponents.put(comps[i], comps[i]);
                }
            }
        }
    }
}

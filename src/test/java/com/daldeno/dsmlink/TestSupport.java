package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.TOC;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;

import javax.swing.SwingUtilities;

/**
 * Sets up the program's prefs, data files and ECU emulators for the tests. Each test class runs in
 * its own JVM (see pom.xml), with target/test-run as working directory.
 */
public class TestSupport
{
    public static final String[] BASE_2G = {"RawMPR", "InjOnTime", "LatestSpeed", "TBCrctdAirVolPerRev",
        "AdjToolIgnDelay", "KnockRetard", "RawFrO2Volts", "RawIntakeTemp", "RawCoolantTemp"};

    /** Writes ./dsmlink.prefs and ./calcroutines.prefs and loads them as DSMLink.main does. */
    public static void loadProps(String prefs, String calcPrefs) throws IOException
    {
        write(new File("dsmlink.prefs"), "selectedECUID=3\ninterByteDelayMillis=0\ninterCommandDelayMillis=0\n" + prefs);
        write(new File("calcroutines.prefs"), calcPrefs);
        Environment.loadProps();
        CalcProps.loadUserProps();
    }

    /**
     * Saves a 2G datalog through Dataset, one block per rpm/speed pair, 50 ms (or stepMicros)
     * apart, and leaves the dataset empty.
     */
    public static String writeRun(String name, float[] rpm, float[] speed) throws IOException
    {
        return writeRun(name, rpm, speed, 50000f);
    }

    public static String writeRun(String name, float[] rpm, float[] speed, float stepMicros) throws IOException
    {
        Dataset dataset = Dataset.getInstance();
        dataset.forceNewTOC(new TOC(2, BASE_2G));
        dataset.getDatablocks().setSize(0);
        for (int i = 0; i < rpm.length; i++) {
            float[] vals = {i * stepMicros, 3750000f / rpm[i], 200, speed[i], 300, 40, 0, 50 + i, 140, 60};
            dataset.getDatablocks().addElement(new Datablock(vals));
        }
        dataset.setNotes("notes of " + name);
        String path = new File(name).getAbsolutePath();
        dataset.saveAs(path);
        dataset.reset();
        return path;
    }

    /** Standstill, a pull with rising rpm and speed, then a coast. */
    public static String writePull(String name) throws IOException
    {
        float[] rpm = new float[120], speed = new float[120];
        for (int i = 0; i < 120; i++) {
            rpm[i] = i < 20 ? 900 : i < 70 ? 2000 + (i - 20) * 100 : 900;
            speed[i] = i < 20 ? 0 : i < 70 ? (i - 20) * 1.2f : (120 - i) * 1.2f;
        }
        return writeRun(name, rpm, speed);
    }

    /**
     * Starts an emulator (Fake95V2ECU, ...) in its own process, working directory and port, with
     * its replay file. A restart in the same directory starts from the memory (.ram file) that the
     * emulator saved when its client disconnected. Call before loadProps, which gets the port.
     */
    public static Process startEmulator(String className) throws Exception
    {
        int port;
        try (ServerSocket sock = new ServerSocket(0)) {
            port = sock.getLocalPort();
        }
        if (emulatorDir == null) {
            emulatorDir = Files.createTempDirectory("emulator").toFile();
            Files.copy(new File(System.getProperty("emulatorDir"), className + ".dat").toPath(),
                new File(emulatorDir, className + ".dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
            write(new File(emulatorDir, "dsmlink.prefs"), "interByteDelayMillis=0\ninterCommandDelayMillis=0\n");
        }
        File log = new File(emulatorDir, "emulator.log");
        log.delete();
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.daldeno.dsmlink.ecucomm." + className,
            Integer.toString(port)).directory(emulatorDir).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 200 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Waiting")); i++) {
            Thread.sleep(50);
        }
        emulatorPort = port;
        return process;
    }

    /**
     * Takes the ECU offline, which ends the emulator and saves its memory, and starts it again on
     * that memory, so that the next read comes from the emulator and not from the program's cache.
     */
    public static Process restartEmulator(Process emulator, String className) throws Exception
    {
        Environment.getECU().setOnline(false);
        emulator.waitFor(10, TimeUnit.SECONDS);
        Process restarted = startEmulator(className);
        Environment.setPortID(Integer.toString(emulatorPort));
        return restarted;
    }

    static File emulatorDir;
    public static int emulatorPort;

    /** Runs what the event thread has queued so far. */
    public static void flushEventThread() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    /**
     * Runs a command as CommandThread.doWork does: getData, then doSwing with its dialog answered
     * by answer and OK, then pushData when doSwing goes on.
     */
    public static void runCommand(final CommandThread command, Runnable answer) throws Exception
    {
        if (!command.getData())
            return;
        Boolean goOn = (Boolean) answerDialog(new Callable() {
            public Object call() throws Exception { return Boolean.valueOf(command.doSwing()); }
        }, answer, "OK");
        if (goOn.booleanValue())
            command.pushData();
    }

    /**
     * Runs work on the event thread, where it opens a modal dialog. While that shows, answer runs
     * on the event thread, then the dialog's button labelled buttonText is pressed. Returns what
     * work returns, once it has finished.
     */
    public static Object answerDialog(final Callable work, final Runnable answer, String buttonText) throws Exception
    {
        return answerDialog(work, new Callable() {
            public Object call() throws Exception { SwingUtilities.invokeAndWait(answer); return null; }
        }, buttonText);
    }

    /** As above, with answer run on this thread, so that it can answer a dialog of the dialog. */
    public static Object answerDialog(final Callable work, Callable answer, String buttonText) throws Exception
    {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Dialog before = showingDialog();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done.countDown();
            }
        });
        Dialog dialog = null;
        for (int i = 0; dialog == null && done.getCount() > 0 && i < 200; i++) {
            dialog = showingDialog();
            if (dialog == before)
                dialog = null;
            if (dialog == null)
                Thread.sleep(50);
        }
        if (dialog != null) {
            answer.call();
            final AbstractButton button = findButton(dialog, buttonText);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { button.doClick(); } });
        }
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("dialog did not close");
        if (result[1] instanceof Exception)
            throw (Exception) result[1];
        if (result[1] != null)
            throw (Error) result[1];
        return result[0];
    }

    public static AbstractButton findButton(Container container, String text)
    {
        List buttons = find(container, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (text.equals(((AbstractButton) buttons.get(i)).getText()))
                return (AbstractButton) buttons.get(i);
        }
        return null;
    }

    /** The components of the given type inside container, in layout order. */
    public static List find(Container container, Class type)
    {
        List found = new ArrayList();
        Component[] comps = container.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (type.isInstance(comps[i]))
                found.add(comps[i]);
            if (comps[i] instanceof Container)
                found.addAll(find((Container) comps[i], type));
        }
        return found;
    }

    /** The newest modal dialog that shows now, or null. */
    public static Dialog showingDialog()
    {
        Dialog dialog = null;
        Window[] windows = Window.getWindows();
        for (int j = 0; j < windows.length; j++) {
            if (windows[j] instanceof Dialog && ((Dialog) windows[j]).isModal() && windows[j].isShowing())
                dialog = (Dialog) windows[j];
        }
        return dialog;
    }

    public static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }
}

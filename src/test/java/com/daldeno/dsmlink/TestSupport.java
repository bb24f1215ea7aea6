package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.CalcProps;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.data.TOC;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
     * Saves a 2G datalog through Dataset, one block per rpm/speed pair, 50 ms apart, and leaves
     * the dataset empty.
     */
    public static String writeRun(String name, float[] rpm, float[] speed) throws IOException
    {
        Dataset dataset = Dataset.getInstance();
        dataset.forceNewTOC(new TOC(2, BASE_2G));
        dataset.getDatablocks().setSize(0);
        for (int i = 0; i < rpm.length; i++) {
            float[] vals = {i * 50000f, 3750000f / rpm[i], 200, speed[i], 300, 40, 0, 50 + i, 140, 60};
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
     * Starts an emulator (Fake95V2ECU, ...) in its own process and working directory with its
     * replay file, and points the program's prefs at it. Call before loadProps.
     */
    public static Process startEmulator(String className) throws Exception
    {
        int port;
        try (ServerSocket sock = new ServerSocket(0)) {
            port = sock.getLocalPort();
        }
        File dir = Files.createTempDirectory("emulator").toFile();
        Files.copy(new File(System.getProperty("emulatorDir"), className + ".dat").toPath(),
            new File(dir, className + ".dat").toPath(), StandardCopyOption.REPLACE_EXISTING);
        write(new File(dir, "dsmlink.prefs"), "interByteDelayMillis=0\ninterCommandDelayMillis=0\n");
        File log = new File(dir, "emulator.log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "com.daldeno.dsmlink.ecucomm." + className,
            Integer.toString(port)).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 200 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("Waiting")); i++) {
            Thread.sleep(50);
        }
        emulatorPort = port;
        return process;
    }

    public static int emulatorPort;

    /** Runs what the event thread has queued so far. */
    public static void flushEventThread() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
    }

    static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }
}

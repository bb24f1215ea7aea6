/*
 * Checks that a capture which cannot connect leaves the user's chosen output file byte for byte as
 * it was, by pointing the port at a local port that has just been freed and comparing the file's
 * bytes before and after.
 */
package com.daldeno.dsmlink.gui;

import static org.junit.Assert.assertArrayEquals;

import com.daldeno.dsmlink.TestSupport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

public class CapturePanelTest
{
    /** A capture that cannot reach the ECU leaves the file that the user chose as it was. */
    @Test
    public void failedStartKeepsTheChosenFile() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port, and the block closes the socket, so
        // nothing is listening there when the capture tries to connect.
        try (ServerSocket sock = new ServerSocket(0)) {
            port = sock.getLocalPort();
        }
        TestSupport.loadProps("portID=" + port + "\nautoFilenameOnCapture=false\n", "");
        final CapturePanel panel = new CapturePanel(new JFrame());
        File chosen = new File(TestSupport.writePull("chosen.dat"));
        byte[] before = Files.readAllBytes(chosen.toPath());
        ((JTextField) TestSupport.find(panel, JTextField.class).get(0)).setText(chosen.getPath());
        // The capture's failure is met by a dialog that answerDialog closes with OK; the empty
        // Runnable does nothing while that dialog is open.
        TestSupport.answerDialog(new Callable() {
            public Object call() { panel._doCapture(); return null; }
        }, new Runnable() { public void run() {} }, "OK");
        assertArrayEquals(before, Files.readAllBytes(chosen.toPath()));
    }
}

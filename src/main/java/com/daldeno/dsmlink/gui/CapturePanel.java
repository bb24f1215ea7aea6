/*
 * A one-row Swing panel with a filename field, a "..." browse button and a Capture/Stop button
 * that start and stop capture on the shared Dataset singleton. Clicks reach actionPerformed, which
 * either fills the field from a CommonChooser dialog or toggles capture. Start and stop each run
 * on a new thread while the parent frame is disabled, and re-enable it in finally. The click never
 * relabels the button; datasetChanged does, when the Dataset reports capture start or stop, and
 * toggleCapture picks its action from that label.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.CommonFileInfo;
import com.daldeno.dsmlink.data.Dataset;
import com.daldeno.dsmlink.data.Debug;
import com.daldeno.dsmlink.data.Environment;
import com.daldeno.dsmlink.event.DatasetEvent;
import com.daldeno.dsmlink.event.DatasetListener;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CapturePanel extends JPanel implements ActionListener, DatasetListener {
  public CapturePanel(JFrame parentFrame) {
    this.parentFrame = parentFrame;
    
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
    
    Box cBox = Box.createHorizontalBox();
    JLabel filename = new JLabel("Filename:");
    cBox.add(filename);
    cBox.add(Box.createHorizontalStrut(5));
    filenameTextField = new JTextField();
    cBox.add(filenameTextField);

    filechooserButton = new JButton("...");
    // The left and right margins are halved to keep the button narrow; the capture button below
    // gets the same treatment.
    Insets insets = filechooserButton.getMargin();
    filechooserButton.setMargin(new Insets(insets.top, insets.left/2, insets.bottom, insets.right/2));
    cBox.add(filechooserButton);
    cBox.add(Box.createHorizontalStrut(10));
    
    captureButton = new JButton(CAPTURE_TEXT);
    insets = captureButton.getMargin();
    captureButton.setMargin(new Insets(insets.top, insets.left/2, insets.bottom, insets.right/2));
    cBox.add(captureButton);
    
    add(cBox, BorderLayout.CENTER);
      
    filechooserButton.addActionListener(this);
    captureButton.addActionListener(this);
    
    // Registering here is what lets datasetChanged relabel the capture button, and that label is
    // the state toggleCapture reads.
    Dataset.getInstance().addDatasetListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource()==filechooserButton)
      doFileSelection();
    else if (e.getSource()==captureButton)
      toggleCapture();
  }

  private JButton filechooserButton;

  /**
   * Each panel has its own filter list, but the JFileChooser behind it is the static one that
   * every CommonChooser shares.
   */
  CommonChooser fileChooser = new CommonChooser(CommonFileInfo.datFilter);
  JFrame parentFrame;

  /**
   * Only the text field changes: a cancelled dialog or a null file leaves it as it was, and any
   * error is logged and shown in a dialog.
   */
  private void doFileSelection() {
    try {
      if (!fileChooser.doChooser(parentFrame, JFileChooser.OPEN_DIALOG
          , CommonFileInfo.lastSaveDirUpdater))
        return;
      File file = fileChooser.getSelectedFile();
      if (file == null)
        return;
      filenameTextField.setText(file.getPath());
    } catch (Throwable e) {
      Debug.logException(e);
      JOptionPane.showMessageDialog(parentFrame, "Failed: "+e, "FAILED",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  //----- The capture files --------------------------------------------------
  
  private static final String CAPTURE_TEXT = "Capture";
  private static final String STOP_TEXT = "Stop";
  
  private JButton captureButton;

  /**
   * The label "Capture" starts a capture; any other label stops one.
   */
  public void toggleCapture() {
    if (captureButton.getText().equals(CAPTURE_TEXT))
      doCapture();
    else
      doStop();
  }
  private void doCapture() {
    // The frame stays disabled until the finally block of _doCapture on the background thread
    // enables it again.
    parentFrame.setEnabled(false);
    // run the capture start from a background thread
    (new Thread() {
        public void run() { _doCapture(); }
    }).start();
  }
  final void _doCapture() {
    // A file that was there before this capture is the user's, and a failure leaves it alone.
    boolean fileExisted = true;
    String fileSep = System.getProperty("file.separator");
    // A missing or empty separator property falls back to "/".
    if (fileSep==null || fileSep.length() == 0) fileSep = "/";
    try {
      String lastDirectory = Environment.getLastSaveDirectory();
      // The separator is appended so that prefixing a bare name below yields a path inside that
      // directory.
      if (!lastDirectory.endsWith(fileSep))
        lastDirectory += fileSep;
      String filename = filenameTextField.getText();
      // A null or blank field gets a generated name, "run" plus the formatted date plus "-1.dat",
      // for example "run<D>-1.dat". It also switches on auto-filename mode, which this code never
      // switches off, so later typed names are bumped too.
      if (filename == null || (filename = filename.trim()).length() == 0) {
        SimpleDateFormat formatter = new SimpleDateFormat(
            Environment.getCaptureFilenameDateFormat());
        String dateStr = formatter.format(new Date());
        filename = "run"+dateStr+"-1"+".dat";
        Environment.setAutoFilenameOnCapture(true);
      }
      // A name with no separator goes into the last save directory; a name that has one is used as
      // typed.
      if (filename.indexOf(fileSep) == -1)
        filename = lastDirectory + filename;
      // Only the last path component is checked, so "run5" becomes "run5.dat" while "run5.txt" is
      // kept.
      if (new File(filename).getName().indexOf(".") == -1)
        filename += ".dat";
      if (Environment.getAutoFilenameOnCapture()) {
        // bump the "-N" suffix until the filename is not taken
        File testFile = new File(filename);
        // Example: "run-1.dat" exists, so the extension ".dat" is cut off, the suffix "1" parses
        // and is raised to 2, and "run-2.dat" is tested next; the loop ends at the first unused
        // name.
        while (testFile.exists()) {
          int index = filename.lastIndexOf('.');
          String ext = ".dat";
          if (index != -1) {
            ext = filename.substring(index);
            filename = filename.substring(0, index);
          }
          index = filename.lastIndexOf('-');
          // A trailing dash gets "1" ("run-" to "run-1"), and a name with no dash gets "-2" ("run"
          // to "run-2").
          if (index == filename.length()-1)
            filename = filename + "1";
          else if (index == -1)
            filename = filename + "-2";
          else {
            // A suffix that is not a number keeps the base and adds "-1", so "run-x" becomes
            // "run-x-1".
            int newNum = 1;
            try {
              newNum = Integer.parseInt(filename.substring(index+1));
              newNum++;
              filename = filename.substring(0, index);
            } catch (NumberFormatException e) {
            }
            filename = filename +"-"+Integer.toString(newNum);
          }
          filename += ext;
          testFile = new File(filename);
        }
      }
      // The final name is shown to the user, and startCapture reads it back from the field.
      filenameTextField.setText(filename);
      // This is checked only after the name is final; if an earlier step throws, the flag stays
      // true and the catch deletes nothing.
      fileExisted = new File(filename).exists();
      Dataset.getInstance().startCapture(filenameTextField.getText());
    } catch (Throwable e) {
      Debug.logException(e);
      JOptionPane.showMessageDialog(parentFrame, "Failed: '"+e+"'", "FAILED",
          JOptionPane.ERROR_MESSAGE);
      // On failure, a file that this capture made at the chosen path is deleted, and errors from
      // the delete are ignored.
      File delFile = new File(filenameTextField.getText());
      if (!fileExisted && delFile.exists())
        try { delFile.delete(); } catch (Throwable e2) {}
    } finally {
      // The frame is enabled again whether the capture started or failed.
      parentFrame.setEnabled(true);
    }
  }

  private void doStop() {
    // The stop follows the same pattern as the start: the frame is disabled here and enabled again
    // in the finally block of _doStop.
    parentFrame.setEnabled(false);
    // run the capture stop from a background thread
    (new Thread() {
        public void run() { _doStop(); }
    }).start();
  }
  final void _doStop() {
    try {
      Dataset.getInstance().stopCapture();
    } catch (Throwable e) {
      Debug.logException(e);
      JOptionPane.showMessageDialog(parentFrame, "Failed: '"+e+"'", "FAILED",
          JOptionPane.ERROR_MESSAGE);
    } finally {
      parentFrame.setEnabled(true);
    }
  }

  private JTextField filenameTextField;
  
  public void datasetChanged(DatasetEvent e) {
    // CAPTURE_START switches the button to Stop and CAPTURE_STOP back to Capture; any other ID is
    // ignored.
    if (e.getID() == DatasetEvent.CAPTURE_START)
      captureButton.setText(STOP_TEXT);
    else if (e.getID() == DatasetEvent.CAPTURE_STOP)
      captureButton.setText(CAPTURE_TEXT);
  }
}

/*
 * Wraps one JFileChooser that all instances share, created lazily by the synchronized getChooser,
 * and adds a filter list per instance, a remembered filter and an optional remembered directory.
 * Every doChooser overload passes its arguments to the four-argument form, where a dialogType of
 * -1 means a custom dialog using approveText. That form reapplies this instance's settings to the
 * shared chooser, shows it, and on approval records the directory, the chosen SimpleFileFilter and
 * the resulting file, which callers then read with getSelectedFile. A false result means cancel or
 * no file, and selectedFile then keeps its earlier value.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.LastDirInterface;
import com.daldeno.dsmlink.SimpleFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class CommonChooser {
  public CommonChooser() {}
  public CommonChooser(FileFilter filter) {
    addFilter(filter);
  }

  public File getSelectedFile() { return selectedFile; }
  public boolean doChooser(
      JFrame parentFrame, int dialogType) throws IOException {
    return doChooser(parentFrame, dialogType, null, null);
  }
  public boolean doChooser(
      JFrame parentFrame, int dialogType, LastDirInterface lastDir)
      throws IOException {
    return doChooser(parentFrame, dialogType, null, lastDir);
  }
  public boolean doChooser(
      JFrame parentFrame, String approveText) throws IOException {
    return doChooser(parentFrame, -1, approveText, null);
  }
  public boolean doChooser(
      JFrame parentFrame, String approveText, LastDirInterface lastDir)
      throws IOException {
    return doChooser(parentFrame, -1, approveText, lastDir);
  }
  public boolean doChooser(
      JFrame parentFrame, int dialogType, String approveText
      , LastDirInterface lastDir) throws IOException {
    // Because the chooser is shared, the selection, mode, type and filters are reset on each call;
    // the directory is set only when lastDir is given.
    JFileChooser chooser = getChooser();
    if (lastDir != null)
      chooser.setCurrentDirectory(new File(lastDir.getLastDirectory()));
    chooser.setSelectedFile(null);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (dialogType != -1)
      chooser.setDialogType(dialogType);
    chooser.resetChoosableFileFilters();
    Enumeration filterEnum = filters.elements();
    while (filterEnum.hasMoreElements())
      chooser.addChoosableFileFilter((FileFilter)filterEnum.nextElement());
    // Selects the filter that was active at this instance's last approval.
    if (getLastFilter() != null)
      chooser.setFileFilter(getLastFilter());
  
    int result;
    // -1 shows a custom dialog with approveText; SAVE_DIALOG shows a save dialog; any other type
    // shows an open dialog.
    if (dialogType == -1)
      result = chooser.showDialog(parentFrame, approveText);
    else if (dialogType == JFileChooser.SAVE_DIALOG)
      result = chooser.showSaveDialog(parentFrame);
    else
      result = chooser.showOpenDialog(parentFrame);
  
    if (result != JFileChooser.APPROVE_OPTION)
      return false;
  
    File file = chooser.getSelectedFile();
    if (file == null)
      return false;
  
  
    // record the current directory in which the user stopped
    if (lastDir != null) {
      File dir = chooser.getCurrentDirectory();
      // The directory is written back only when it differs from the stored one.
      if (dir != null && !dir.getPath().equals(lastDir.getLastDirectory()))
        lastDir.setLastDirectory(dir.getPath());
    }
  
    // Any filter that is not a SimpleFileFilter clears the remembered filter, so no extension is
    // appended below.
    if (chooser.getFileFilter() instanceof SimpleFileFilter)
    setLastFilter((SimpleFileFilter)chooser.getFileFilter());
    else
    setLastFilter(null);
  
    // With a remembered filter, a name without a dot gets that filter's extension appended,
    // except in an open dialog where a file of that very name exists.
    if (lastFilter != null) {
      // Example: in a save or custom dialog, with a filter whose getExtension returns ".dat", the
      // name "run" becomes "<absolute path>/run.dat". In an open dialog an existing "run" is kept
      // as it is.
      if (dialogType == JFileChooser.OPEN_DIALOG && !file.exists()
          && file.getName().indexOf(".") == -1)
        file = new File(file.getAbsolutePath()+((SimpleFileFilter)lastFilter).getExtension());
      else if (dialogType != JFileChooser.OPEN_DIALOG && file.getName().indexOf(".") == -1)
        file = new File(file.getAbsolutePath()+((SimpleFileFilter)lastFilter).getExtension());
    }
    selectedFile = file;
    return true;
  }
  
  static JFileChooser staticChooser = null;
  /**
   * Synchronized so that concurrent first calls create only one chooser.
   */
  synchronized static JFileChooser getChooser() {
    if (staticChooser == null)
      staticChooser = new JFileChooser();
    return staticChooser;
  }

  public void addFilter(FileFilter filter) {
    filters.addElement(filter);
  }
  
  public FileFilter getLastFilter() { return lastFilter; }
  public void setLastFilter(FileFilter filter) { lastFilter = filter; }

  /**
   * Filters are added to the dialog in the order they were added here.
   */
  Vector filters = new Vector();
  FileFilter lastFilter = null;
  File selectedFile = null;
}

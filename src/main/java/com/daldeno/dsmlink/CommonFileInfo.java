/*
 * Holds shared file-type filters and four last-directory accessors for file choosers. Each
 * LastDirInterface instance forwards get and set to one pair of Environment properties, so every
 * chooser given the same instance starts in, and remembers, the same folder.
 */
package com.daldeno.dsmlink;

import com.daldeno.dsmlink.data.Environment;

public class CommonFileInfo
{
    /**
     * Each filter pairs an extension with the description text shown for it.
     */
    public static SimpleFileFilter datFilter = new SimpleFileFilter(".dat", "Datalogger files (*.dat)");
    public static SimpleFileFilter ecuFilter = new SimpleFileFilter(".ecu", "ECU config files (*.ecu)");
    public static SimpleFileFilter txtFilter = new SimpleFileFilter(".txt", "Text files (*.txt)");
    public static SimpleFileFilter csvFilter = new SimpleFileFilter(".csv", "Comma Separated Value files (*.csv)");
    public static LastDirInterface exportDirUpdater = new LastDirInterface()
    {
        public String getLastDirectory()
        {
            return Environment.getLastExportDirectory();
        }
        public void setLastDirectory(String lastDir)
        {
            Environment.setLastExportDirectory(lastDir);
        }
    };
    public static LastDirInterface lastLoadDirUpdater = new LastDirInterface()
    {
        public String getLastDirectory()
        {
            return Environment.getLastLoadDirectory();
        }
        public void setLastDirectory(String lastDir)
        {
            Environment.setLastLoadDirectory(lastDir);
        }
    };
    public static LastDirInterface lastSaveDirUpdater = new LastDirInterface()
    {
        public String getLastDirectory()
        {
            return Environment.getLastSaveDirectory();
        }
        public void setLastDirectory(String lastDir)
        {
            Environment.setLastSaveDirectory(lastDir);
        }
    };
    /**
     * The settings chooser stores its folder under Environment's ECU directory property.
     */
    public static LastDirInterface lastSettingsDirUpdater = new LastDirInterface()
    {
        public String getLastDirectory()
        {
            return Environment.getLastECUDirectory();
        }
        public void setLastDirectory(String lastDir)
        {
            Environment.setLastECUDirectory(lastDir);
        }
    };
}

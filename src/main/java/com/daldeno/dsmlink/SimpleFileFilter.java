package com.daldeno.dsmlink;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension. The extension keeps its dot (".dat"), so it can be
 * appended straight to a path.
 */
public class SimpleFileFilter extends FileFilter
{
    public SimpleFileFilter(String _extension, String _description)
    {
        extension = _extension;
        description = _description;
    }

    public String getExtension()
    {
        return extension;
    }

    /**
     * Directories are always accepted so the user can browse into them.
     */
    public boolean accept(File file)
    {
        return file.isDirectory() || file.getName().endsWith(extension);
    }

    public String getDescription()
    {
        return description;
    }

    private String extension;
    private String description;
}

/*
 * Lets an object report and store the last directory used.
 */
package com.daldeno.dsmlink;

public interface LastDirInterface {
	public String getLastDirectory();
	public void setLastDirectory(String lastDir);
}

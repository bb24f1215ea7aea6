/*
 * Contract for graph data: a Vector of float-array rows plus registration of data listeners.
 */
package com.daldeno.dsmlink.gui.graph;

import java.util.Vector;

public interface GraphModel {

	public Vector getElements();

	public void addGraphDataListener(GraphDataListener l);
	public void removeGraphDataListener(GraphDataListener l);

}

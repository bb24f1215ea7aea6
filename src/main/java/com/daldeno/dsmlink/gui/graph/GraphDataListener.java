/*
 * Callback that a graph model calls when its data is added, updated or reset.
 */
package com.daldeno.dsmlink.gui.graph;

import java.util.EventListener;

public interface GraphDataListener extends EventListener {

	void graphDataChanged(GraphDataEvent e);
}

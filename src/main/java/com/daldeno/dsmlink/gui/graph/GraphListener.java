/*
 * Callback for objects told when a Graph's bounds or axis settings change.
 */
package com.daldeno.dsmlink.gui.graph;

import java.util.EventListener;

public interface GraphListener extends EventListener {

	void graphChanged(GraphEvent e);
}

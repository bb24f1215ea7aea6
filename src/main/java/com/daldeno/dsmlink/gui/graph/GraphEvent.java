/*
 * Graph change event whose id marks a bounds update (the x window moved or resized) or an axis
 * update (columns or series changed).
 */
package com.daldeno.dsmlink.gui.graph;

import java.util.EventObject;

public class GraphEvent extends EventObject {
	public static final int BOUNDS_UPDATE = 0;
	public static final int AXIS_UPDATE = 1;

	public GraphEvent(Object source, int _id) {
		super(source);
		id = _id;
	}

	private int id;
}

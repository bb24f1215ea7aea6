package com.daldeno.dsmlink.gui.graph;

import java.util.EventObject;

public class GraphDataEvent extends EventObject {

	/** Indicates that data has been added to the graph */
	public static final int NEW_DATA = 0;
	/** Indicates that some data has been modified */
	public static final int DATA_UPDATE = 1;
	/** Indicates that all data has been reset */
	public static final int DATA_RESET = 2;

	public GraphDataEvent(Object source, int _id) {
		super(source);
		id = _id;
	}

	/**
	 * For NEW_DATA this is the same array the model stored.
	 */
	public float[] getValues() {
		return values;
	}

	public void setValues(float[] _values) {
		values = _values;
	}

	public int getID() {
		return id;
	}
	float[] values;
	private int id;
}

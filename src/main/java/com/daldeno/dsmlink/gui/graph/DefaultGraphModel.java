/*
 * Stores each sample row as a float array in a Vector. It announces every added row to listeners
 * through one NEW_DATA event object that is reused for each call.
 */
package com.daldeno.dsmlink.gui.graph;

import java.util.Vector;

public class DefaultGraphModel extends AbstractGraphModel {

	public DefaultGraphModel() {
		newDataEvent = new GraphDataEvent(this, GraphDataEvent.NEW_DATA);
	}

	public Vector getElements() {
		return elements;
	}
    
	public synchronized void addElement(float[] array) {
		elements.addElement(array);
		newDataEvent.setValues(array);
		fireGraphDataChanged(newDataEvent);
	}

	private GraphDataEvent newDataEvent;

	private Vector elements = new Vector();
}

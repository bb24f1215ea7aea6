/*
 * Keeps a list of graph data listeners and delivers data events to them, last registered first.
 * While the adjusting flag is set, every event is dropped. Subclasses supply the elements and call
 * the fire methods.
 */
package com.daldeno.dsmlink.gui.graph;

import javax.swing.event.EventListenerList;

public abstract class AbstractGraphModel implements GraphModel {

	EventListenerList listenerList = new EventListenerList();

	public void addGraphDataListener(GraphDataListener l) {
		listenerList.add(GraphDataListener.class, l);
	}

	public void removeGraphDataListener(GraphDataListener l) {
		listenerList.remove(GraphDataListener.class, l);
	}

	boolean isAdjusting;
	public void setIsAdjusting(boolean value) {
		this.isAdjusting = value;
	}

	protected void fireGraphDataEvent(int id) {
		if(isAdjusting)
			return;
		fireGraphDataChanged(new GraphDataEvent(this, id));
	}

	protected void fireGraphDataChanged(GraphDataEvent e) {
		// The flag is checked here too, because subclasses may call this directly with an event
		// they built, skipping fireGraphDataEvent.
		if(isAdjusting)
			return;
		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==GraphDataListener.class) {
				((GraphDataListener)listeners[i+1]).graphDataChanged(e);
			}
		}
	}

}

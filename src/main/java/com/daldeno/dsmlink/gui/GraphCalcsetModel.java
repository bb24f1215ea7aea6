/*
 * Mirrors the Calcset singleton as a graph model, holding one values array per datablock in
 * Calcset order. turnOn subscribes and copies every block. Later reset and update events recopy
 * everything, while a received block is appended; each case then notifies graph listeners. turnOff
 * unsubscribes and empties the vector.
 */
package com.daldeno.dsmlink.gui;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.event.CalcsetEvent;
import com.daldeno.dsmlink.event.CalcsetListener;
import com.daldeno.dsmlink.gui.graph.AbstractGraphModel;
import com.daldeno.dsmlink.gui.graph.GraphDataEvent;

import java.util.Enumeration;
import java.util.Vector;

class GraphCalcsetModel extends AbstractGraphModel implements CalcsetListener
{
	public void turnOn ()
	{
		Calcset.getInstance().addCalcsetListener(this);
		copyNewData();
	}
	
	public void turnOff ()
	{
		Calcset.getInstance().removeCalcsetListener(this);
		elements.setSize(0);
	}
	
	public void calcsetChanged (CalcsetEvent evnt)
	{
		// DATA_RESET and DATA_UPDATE both reload everything but fire different graph events.
		// DATA_RECEIVED appends a single block. Any other ID is ignored.
		switch (evnt.getID()) {
		case CalcsetEvent.DATA_RESET:
			copyNewData();
			fireGraphDataEvent(GraphDataEvent.DATA_RESET);
			break;
		case CalcsetEvent.DATA_UPDATE:
			copyNewData();
			fireGraphDataEvent(GraphDataEvent.DATA_UPDATE);
			break;
		case CalcsetEvent.DATA_RECEIVED:
			// The single newDataEvent object is refilled with the new values for every block, so
			// its contents change with each arrival.
			elements.addElement(evnt.getDatablock().getValues());
			newDataEvent.setValues(evnt.getDatablock().getValues());
			fireGraphDataChanged(newDataEvent);
			break;
		}
	}
	
	private void copyNewData ()
	{
		// Clears first so that a reload never duplicates blocks.
		elements.setSize(0);
		for (Enumeration e=Calcset.getInstance().getDatablocks().elements(); e.hasMoreElements();)
			elements.addElement(((Datablock)e.nextElement()).getValues());
	}
	
	/**
	 * Returns the live vector, so callers see later appends and clears.
	 */
	public Vector getElements ()
	{
		return elements;
	}
	
	public GraphCalcsetModel ()
	{
	}
	
	/**
	 * Starts with room for 4096 entries and grows by 4096 at a time.
	 */
	private Vector elements = new Vector(4096,4096);
	private GraphDataEvent newDataEvent = new GraphDataEvent(this,GraphDataEvent.NEW_DATA);
}

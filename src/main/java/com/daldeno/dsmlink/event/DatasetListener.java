package com.daldeno.dsmlink.event;

import java.util.EventListener;

/**
 * The interface which must be implemented by any listener for the class
 * DatasetEvent.
 *
 */
public interface DatasetListener extends EventListener
{
	/**
	 * This method is called for all DatasetEvents that occur to any
	 * objects which this class has previously registered itself
	 * for a specific event.
	 *    @param evt  the event; retrieve its kind using evt.getID().
	 */
	public void datasetChanged(DatasetEvent evt);
}

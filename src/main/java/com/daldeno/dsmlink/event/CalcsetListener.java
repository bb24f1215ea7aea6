package com.daldeno.dsmlink.event;

import java.util.EventListener;

/**
 * The interface which must be implemented by any listener for the class
 * CalcsetEvent.
 *
 */
public interface CalcsetListener extends EventListener
{
	/**
	 * This method is called for all CalcsetEvents that occur to any
	 * objects which this class has previously registered itself
	 * for a specific event.
	 *    @param evt  the event; retrieve its kind using evt.getID().
	 */
	public void calcsetChanged(CalcsetEvent evt);
}

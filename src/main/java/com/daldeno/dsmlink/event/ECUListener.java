package com.daldeno.dsmlink.event;

import java.util.EventListener;

/**
 * The interface which must be implemented by any listener for the class
 * ECUEvent.
 *
 */
public interface ECUListener extends EventListener
{
	/**
	 * This method is called for all ECU events that occur to any
	 * objects which this class has previously registered itself
	 * for a specific event.
	 */
	public void ecuChanged(ECUEvent evt);
}

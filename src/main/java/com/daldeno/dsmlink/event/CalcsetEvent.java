package com.daldeno.dsmlink.event;

import com.daldeno.dsmlink.data.Calcset;
import com.daldeno.dsmlink.data.Datablock;

import java.util.EventObject;

/**
 * An event that indicates a Calcset object has generated an event.
 *
 */
public class CalcsetEvent extends EventObject
{
	/**
	 * These IDs mean something only for a Calcset source. DatasetEvent and ECUEvent reuse some
	 * names with other numbers, for example DATA_RECEIVED is 8 here but 7 there.
	 */
	public static final int CAPTURE_START = 1;
	public static final int CAPTURE_STOP  = 2;
	public static final int STREAM_ON = 3;
	public static final int STREAM_OFF = 4;
	public static final int DESCS_RESET = 5;
	public static final int DATA_RESET = 6;
	public static final int DATA_UPDATE = 7;
	public static final int DATA_RECEIVED = 8;

	int eventID;
	Datablock data;

	/**
	 * Constructs a CalcsetEvent with the specified source Calcset object
	 * and the specified id.
	 */
	public CalcsetEvent(Calcset source, int id)
	{
		super(source);
		eventID = id;
	}

	/**
	 * Constructs a CalcsetEvent with the specified source Calcset object
	 * and the specified Datablock.
	 */
	public CalcsetEvent(Calcset source, Datablock datablock)
	{
		super(source);
		// This constructor always tags the event DATA_RECEIVED. Events built with an id carry a
		// null datablock unless setDatablock is called.
		eventID = DATA_RECEIVED;
		data = datablock;
	}

	/**
	 * Retrieves the event ID for this event.
	 */
	public int getID()
	{
		return eventID;
	}

	/**
	 * Retrieves the datablock for this event (applies to DATA_RECEIVED)
	 * events only.
	 */
	public Datablock getDatablock()
	{
		return data;
	}

	/**
	 * sets the datablock for this event.
	 */
	public void setDatablock(Datablock _data)
	{
		data = _data;
	}
}

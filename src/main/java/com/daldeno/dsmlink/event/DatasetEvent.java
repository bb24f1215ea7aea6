package com.daldeno.dsmlink.event;

import com.daldeno.dsmlink.data.Datablock;
import com.daldeno.dsmlink.data.Dataset;

import java.util.EventObject;

/**
 * An event that indicates a Dataset object has generated an event.
 *
 */
public class DatasetEvent extends EventObject
{
	/**
	 * These IDs mean something only for a Dataset source. The other event classes reuse names with
	 * other numbers, for example STREAM_ON is 3 here but 1 in ECUEvent.
	 */
	public static final int CAPTURE_START = 1;
	public static final int CAPTURE_STOP  = 2;
	public static final int STREAM_ON = 3;
	public static final int STREAM_OFF = 4;
	public static final int TOC_RESET = 5;
	public static final int DATA_RESET = 6;
	public static final int DATA_RECEIVED = 7;
	public static final int FILENAME_UPDATE = 8;
	public static final int NOTES_UPDATE = 9;
	public static final int NEW_FILE_LOADED = 10;

	int eventID;
	Datablock data;

	/**
	 * Constructs a DatasetEvent with the specified source Dataset object
	 * and the specified id.
	 */
	public DatasetEvent(Dataset source, int id)
	{
		super(source);
		eventID = id;
	}

	/**
	 * Constructs a DatasetEvent with the specified source Dataset object
	 * and the specified Datablock.
	 */
	public DatasetEvent(Dataset source, Datablock _data)
	{
		super(source);
		// This constructor always tags the event DATA_RECEIVED. Events built with the id
		// constructor keep a null datablock until setDatablock is called.
		eventID = DATA_RECEIVED;
		data = _data;
	}

	/**
	 * Retrieves the event ID for this event.
	 */
	public int getID()
	{
		return eventID;
	}

	/**
	 * Retrieves the datablock for this event, if any.
	 */
	public Datablock getDatablock()
	{
		return data;
	}

	/**
	 * sets the datablock for this event.
	 */
	public void setDatablock(Datablock block)
	{
		data = block;
	}
}

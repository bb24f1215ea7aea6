package com.daldeno.dsmlink.event;

import com.daldeno.dsmlink.ecucomm.ECU;

import java.util.EventObject;

/**
 * An event that indicates an ECU object has generated an event.
 *
 */
public class ECUEvent extends EventObject
{
	/**
	 * These values overlap CalcsetEvent and DatasetEvent IDs with different meanings, so always
	 * compare against ECUEvent constants.
	 */
	public static final int STREAM_ON = 1;
	public static final int STREAM_OFF = 2;
	public static final int ONLINE = 3;
	public static final int OFFLINE = 4;
	public static final int NEWSTREAMS = 5;
	public static final int RESETDATA = 6;

	int eventID;

	/**
	 * Constructs a ECUEvent with the specified source ECU object
	 * and the specified id.
	 */
	public ECUEvent(ECU source, int id)
	{
		super(source);
		eventID = id;
	}

	public int getID()
	{
		return eventID;
	}
}

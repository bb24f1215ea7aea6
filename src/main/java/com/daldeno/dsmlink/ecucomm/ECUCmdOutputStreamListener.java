package com.daldeno.dsmlink.ecucomm;

/**
 * Interface class for methods called by the ECUCmdOutputStream.
 */
public interface ECUCmdOutputStreamListener
{
	/**
	 * Dispatch output data processed.
	 * @param cnt byte count of data written
	 */
	public void wroteECUCmdOutputData(int cnt);
	/**
	 * Dispatch notification of sending of a ECUCmd command.
	 */
	public void sendingECUCmd();
	/**
	 * Dispatch notification that the reply was received or not.
	 */
	public void gotReply(boolean good);
}

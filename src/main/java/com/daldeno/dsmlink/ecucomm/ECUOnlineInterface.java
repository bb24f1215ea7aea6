package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

/**
 * Interface providing methods to allow online and offline control.
 */
public interface ECUOnlineInterface
{
	/**
	 * Should provide in inverse relationship establishment of the
	 * online connection with ECU sync and resetting of internal variables,
	 * buffers, etc., and the offline disconnection of I/O to the ecu.
	 * @param online Whether to go online (true) or go offline (false).
	 * @param forceECUReset Force ECU full reset.
	 * @return ECUCmdOutputStream object for communications.
	 * @throws IOException on failure of command or connect.
	 */
	ECUCmdOutputStream setOnline(boolean online, boolean forceECUReset) throws IOException;
}

package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

/**
 * Used to notify client of improper attempt to NON-STREAMMING method if data not loaded.
 *
 */
public class NotLoadedException extends IOException
{
  /**
   * Constructs an <code>NotLoadedException</code> with no
   * detail message. A detail message is a String that describes
   * this particular exception.
   */
	public NotLoadedException()
	{
		// Extends IOException, so code that already catches IOException around ECU communication
		// also catches this without a separate handler.
		super();
	}

	/**
	* Constructs an <code>NotLoadedException</code> with the
	* specified detail message. A detail message is a String that describes
	* this particular exception.
	*
	* @param s the String containing a detail message
	*/
	public NotLoadedException(String s)
	{
		super(s);
	}

}

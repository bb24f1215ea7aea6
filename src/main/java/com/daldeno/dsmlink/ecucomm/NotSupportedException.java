package com.daldeno.dsmlink.ecucomm;

import java.io.IOException;

/**
 * Used to notify client of an attempt to use an unsupported operation.
 *
 */
public class NotSupportedException extends IOException
{
  /**
   * Constructs an <code>NotSupportedException</code> with no
   * detail message. A detail message is a String that describes
   * this particular exception.
   */
	public NotSupportedException()
	{
		// Extends IOException, so code that already catches IOException around ECU communication
		// also catches this without a separate handler.
		super();
	}

	/**
	* Constructs an <code>NotSupportedException</code> with the
	* specified detail message. A detail message is a String that describes
	* this particular exception.
	*
	* @param s the String containing a detail message
	*/
	public NotSupportedException(String s)
	{
		super(s);
	}

}

/*
 * Checked exception that carries no message, named for an invalid API token.
 */
package com.caldalio.umabase.booking.impl.t;

public class InvalidAPITokenException extends Exception{

	public InvalidAPITokenException() {
		super();
	}
}

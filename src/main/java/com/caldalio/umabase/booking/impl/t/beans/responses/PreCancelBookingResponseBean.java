/*
 * Holds a single message string for a pre-cancel step.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class PreCancelBookingResponseBean {
	public String message;
}

/*
 * Holds a single text string for the share-booking response.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class ShareBookingTextResponseBean {
	public String text;
}

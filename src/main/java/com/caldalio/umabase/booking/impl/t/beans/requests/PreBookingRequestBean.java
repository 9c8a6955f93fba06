/*
 * Wraps one booking as the whole body of a pre-booking request.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;

public class PreBookingRequestBean {
	public BookingBean booking;
}

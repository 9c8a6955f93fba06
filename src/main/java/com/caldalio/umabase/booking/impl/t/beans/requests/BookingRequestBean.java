/*
 * Pairs one booking with an array of booking messages in a single request object.
 */
package com.caldalio.umabase.booking.impl.t.beans.requests;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;
import com.caldalio.umabase.booking.impl.t.beans.common.BookingMessageBean;

public class BookingRequestBean {
	public BookingBean booking;
	public BookingMessageBean[] messages;
}

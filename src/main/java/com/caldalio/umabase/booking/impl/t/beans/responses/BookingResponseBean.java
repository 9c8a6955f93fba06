/*
 * Wraps one BookingBean in a field named service, and toString echoes that field.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;

public class BookingResponseBean {
	public BookingBean service;
	@Override
	public String toString() {
		return "BookingResponseBean [service=" + service + "]";
	}

}

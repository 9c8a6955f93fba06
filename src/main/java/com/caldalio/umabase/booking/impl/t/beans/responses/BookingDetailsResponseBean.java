/*
 * Wraps a single BookingDetailsBean in a field named service, and toString echoes that field.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingDetailsBean;

public class BookingDetailsResponseBean {

	public BookingDetailsBean service;
	@Override
	public String toString() {
		return "BookingDetailsResponseBean [service=" + service + "]";
	}

}

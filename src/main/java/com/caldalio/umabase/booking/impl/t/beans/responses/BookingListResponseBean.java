/*
 * Holds two independent BookingBean arrays, bookings and services.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;

import java.util.Arrays;

public class BookingListResponseBean {
	public BookingBean [] bookings;
	public BookingBean[] services;
	
	
	/**
	 * toString lists services before bookings, the reverse of the field order, and prints null for
	 * either array that is absent.
	 */
	@Override
	public String toString() {
		return "BookingListResponseBean [services="
				+ Arrays.toString(services) + " bookings=" + Arrays.toString(bookings)
				+ "]";
	}

}

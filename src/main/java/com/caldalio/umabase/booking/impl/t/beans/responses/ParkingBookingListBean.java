/*
 * Wraps an array of parking bookings; toString expands each element through Arrays.toString and
 * prints null when the array is absent.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.ParkingBookingBean;

import java.util.Arrays;

public class ParkingBookingListBean {
	public ParkingBookingBean[] bookings;

	@Override
	public String toString() {
		return "ParkingBookingListBean{" +
				"bookings=" + Arrays.toString(bookings) +
				'}';
	}
}

/*
 * Sorts parking bookings chronologically, breaking start-time ties by end time.
 */
package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.parking.ParkingBooking;

import java.util.Comparator;

/**
 * Earliest start first, then earliest end.
 */
public class ParkingBookingStartDateComparator implements Comparator<ParkingBooking> {

	@Override
	public int compare(ParkingBooking a, ParkingBooking b) {
		int r = Long.compare(a.getDateInitTS(), b.getDateInitTS());
		// Equal starts, e.g. both 1000, fall back to ends: an end of 1200 sorts before 1500.
		return r != 0 ? r : Long.compare(a.getDateEndTS(), b.getDateEndTS());
	}
}

package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.booking.Booking;

import java.util.Comparator;

/**
 * Alive bookings before the others; within each group newest first, as in
 * ByDateInverseBookingComparator.
 */
public class BookingAliveAndDateComparator implements Comparator<Booking> {

	private final ByDateInverseBookingComparator byDate = new ByDateInverseBookingComparator();

	@Override
	public int compare(Booking a, Booking b) {
		if (a.isAlive() != b.isAlive()) {
			return a.isAlive() ? -1 : 1;
		}
		return byDate.compare(a, b);
	}
}

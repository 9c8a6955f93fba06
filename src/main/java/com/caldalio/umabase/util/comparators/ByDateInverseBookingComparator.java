package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.booking.Booking;

import java.util.Comparator;

/**
 * Newest first: descending server pickup time, then creation time.
 */
public class ByDateInverseBookingComparator implements Comparator<Booking> {

	@Override
	public int compare(Booking a, Booking b) {
		int r = Long.compare(b.getServerPickupTS(), a.getServerPickupTS());
		return r != 0 ? r : Long.compare(b.getCreationTS(), a.getCreationTS());
	}
}

package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.booking.Booking;

import java.util.Comparator;

/**
 * Next pickup first: ascending server pickup time, then creation time.
 */
public class BookingPickupDateComparator implements Comparator<Booking> {

	@Override
	public int compare(Booking a, Booking b) {
		int r = Long.compare(a.getServerPickupTS(), b.getServerPickupTS());
		return r != 0 ? r : Long.compare(a.getCreationTS(), b.getCreationTS());
	}
}

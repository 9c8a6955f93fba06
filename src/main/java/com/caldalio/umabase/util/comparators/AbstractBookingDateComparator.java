package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.booking.AbstractBooking;

import java.util.Comparator;

/**
 * Cab and parking bookings together, earliest first: by primary order time, then by secondary.
 */
public class AbstractBookingDateComparator implements Comparator<AbstractBooking> {

	@Override
	public int compare(AbstractBooking a, AbstractBooking b) {
		int r = Long.compare(a.getPrimaryOrderTS(), b.getPrimaryOrderTS());
		return r != 0 ? r : Long.compare(a.getSecondaryOrderTS(), b.getSecondaryOrderTS());
	}
}

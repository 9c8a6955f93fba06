/*
 * Comparator that delegates to BookingAddress.compareTo, for sort calls that need a Comparator
 * object.
 */
package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.booking.BookingAddress;

import java.util.Comparator;

/**
 * The addresses' natural order (by description).
 */
public class ByAddressComparator implements Comparator<BookingAddress> {

	@Override
	public int compare(BookingAddress a, BookingAddress b) {
		// a must be non-null, or this throws NullPointerException.
		return a.compareTo(b);
	}
}

/*
 * Comparator for booking breaks, ordering them by their getOrder values.
 */
package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.user.BookingBreak;

import java.util.Comparator;

/**
 * Ascending display order.
 */
public class ByOrderBookingBrakeComparator implements Comparator<BookingBreak> {

	@Override
	public int compare(BookingBreak a, BookingBreak b) {
		// Integer.compare avoids the overflow that subtracting two orders could cause.
		return Integer.compare(a.getOrder(), b.getOrder());
	}
}

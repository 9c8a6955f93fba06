package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.model.util.BookingBreakSearchableValue;

import java.util.Comparator;

/**
 * Ascending type; values of the same type keep their order (the sorts are stable).
 */
public class ByTypeBookingBreakSearchableValueComparator implements Comparator<BookingBreakSearchableValue> {

	@Override
	public int compare(BookingBreakSearchableValue a, BookingBreakSearchableValue b) {
		return Integer.compare(a.getType(), b.getType());
	}
}

/*
 * Wraps an array of searchable values under the field name projectBeanList.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import java.util.Arrays;

public class BookingBreakSearchableValuesResponseBean {
	public BookingBreakSearchableValueBean[] projectBeanList;

	/**
	 * Arrays.toString renders each element through its own toString and prints null if the array
	 * itself is null.
	 */
	@Override
	public String toString() {
		return "BookingBreakSearchableValuesResponseBean{" +
				"projectBeanList=" + Arrays.toString(projectBeanList) +
				'}';
	}
}

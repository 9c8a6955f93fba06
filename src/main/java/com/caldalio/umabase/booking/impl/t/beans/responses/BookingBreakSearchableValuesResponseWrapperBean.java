/*
 * Pairs the searchable-values response with its metadata; toString nests both, printing meta
 * before response.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BookingBreakSearchableValuesResponseWrapperBean {
	public BookingBreakSearchableValuesResponseBean response;
	public ResponseMetaBean meta;

	@Override
	public String toString() {
		return "BookingBreakSearchableValuesResponseWrapperBean{" +
				"meta=" + meta +
				", response=" + response +
				'}';
	}
}

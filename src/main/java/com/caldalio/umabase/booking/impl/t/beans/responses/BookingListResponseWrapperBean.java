/*
 * Pairs a booking-list response with its metadata, printing meta before response in toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BookingListResponseWrapperBean {
	public BookingListResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "BookingListResponseWrapperBean [meta=" + meta + ", response="
				+ response + "]";
	}

}

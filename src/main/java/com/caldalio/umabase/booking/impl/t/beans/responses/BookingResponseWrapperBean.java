/*
 * Pairs a single-booking response with its metadata, printing meta before response in toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BookingResponseWrapperBean {
	public BookingResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "BookingResponseWrapperBean [meta=" + meta + ", response="
				+ response + "]";
	}
	

}

/*
 * Pairs a pre-booking response with its metadata, printing meta before response in toString.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class PreBookingResponseWrapperBean {
	public PreBookingResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "PreBookingResponseWrapperBean [meta=" + meta + ", response="
				+ response + "]";
	}
	
	

}

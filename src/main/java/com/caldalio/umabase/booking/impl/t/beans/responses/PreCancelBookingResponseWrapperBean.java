/*
 * Pairs a pre-cancel message response with the shared metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class PreCancelBookingResponseWrapperBean {
	public PreCancelBookingResponseBean response;
	public ResponseMetaBean meta;

}

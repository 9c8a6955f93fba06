/*
 * Pairs the tracking response with the shared metadata.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class TaxiTrackingResponseWrapperBean {
	public TaxiTrackingResponseBean response;
	public ResponseMetaBean meta;
}

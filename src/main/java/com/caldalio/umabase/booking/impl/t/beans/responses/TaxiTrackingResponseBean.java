/*
 * Wraps one position reading in a field named coords.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class TaxiTrackingResponseBean {
	public TaxiTrakingBean coords;
}

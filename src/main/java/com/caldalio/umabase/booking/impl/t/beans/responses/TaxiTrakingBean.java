/*
 * Holds a latitude, a longitude under the name lng, and a bearing, all as doubles.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class TaxiTrakingBean {
	public double lat;
	public double lng;
	public double bearing;

}

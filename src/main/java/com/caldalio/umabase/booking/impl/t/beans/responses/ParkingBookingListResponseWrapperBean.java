/*
 * Pairs a parking-booking list with its metadata; toString nests the list's own output after meta.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class ParkingBookingListResponseWrapperBean {
	public ParkingBookingListBean response;
	public ResponseMetaBean meta;

	@Override
	public String toString() {
		return "ParkingBookingListResponseWrapperBean{" +
				"meta=" + meta +
				", response=" + response +
				'}';
	}
}

/*
 * Pairs a booking-details response with its metadata; toString prints meta first, so the status
 * appears before the payload.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

public class BookingDetailsResponseWrapperBean {
	
	public BookingDetailsResponseBean response;
	public ResponseMetaBean meta;
	@Override
	public String toString() {
		return "BookingDetailsResponseWrapperBean [meta=" + meta
				+ ", response=" + response + "]";
	}
	
	

}

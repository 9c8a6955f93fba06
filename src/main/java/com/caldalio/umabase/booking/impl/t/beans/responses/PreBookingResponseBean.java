/*
 * Pre-booking result: the booking under the field service, plus arrays of fleet offers and product
 * types.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.BookingBean;
import com.caldalio.umabase.booking.impl.t.beans.common.FleetBookingOfferBean;
import com.caldalio.umabase.booking.impl.t.beans.common.ProductTypeBean;

import java.util.Arrays;

public class PreBookingResponseBean {
	public BookingBean service;
	public FleetBookingOfferBean[] fleets;
	public ProductTypeBean[] productTypes;
	/**
	 * toString expands both arrays element by element, and an absent array prints as null instead
	 * of throwing.
	 */
	@Override
	public String toString() {
		return "PreBookingResponseBean [service=" + service + ", fleets="
				+ Arrays.toString(fleets) + ", productTypes="
				+ Arrays.toString(productTypes) + "]";
	}

}

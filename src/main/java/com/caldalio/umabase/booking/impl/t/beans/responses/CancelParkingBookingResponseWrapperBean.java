/*
 * Carries the parking booking directly as the response, beside the metadata, with no intermediate
 * bean.
 */
package com.caldalio.umabase.booking.impl.t.beans.responses;

import com.caldalio.umabase.booking.impl.t.beans.common.ParkingBookingBean;

public class CancelParkingBookingResponseWrapperBean {
	public ParkingBookingBean response;
	public ResponseMetaBean meta;
}

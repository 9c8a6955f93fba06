/*
 * Picks the colour for a parking booking: red when it is cancelled, green otherwise. The booking
 * must not be null.
 */
package com.caldalio.umabase.ui.util;

import com.caldalio.umabase.R;
import com.caldalio.umabase.model.parking.ParkingBooking;

public class ParkingBookingStateHelper {
    public static int getParkingBookingColorId(ParkingBooking booking) {
        if (booking.isCancelled()) {
            return R.color.booking_red;
        } else {
            return R.color.booking_green;
        }
    }
}

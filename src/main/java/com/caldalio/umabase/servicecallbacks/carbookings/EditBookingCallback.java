/*
 * Receives an edit's result: the new Booking, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

public interface EditBookingCallback {
    void onBookingEditionOk(Booking newBooking);
    void onBookingEditionError(String error);
}

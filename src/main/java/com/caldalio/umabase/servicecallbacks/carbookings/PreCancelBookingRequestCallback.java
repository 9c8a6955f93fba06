/*
 * Receives a pre-cancel request's result; both outcomes carry the Booking plus a message or error.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

public interface PreCancelBookingRequestCallback {
    void onPreCancelBookingOK(Booking booking, String message);
    void onPreCancelBookingError(Booking booking, String error);
}

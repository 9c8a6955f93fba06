/*
 * Receives a share-text request's result; both outcomes carry the Booking plus a message or error.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

public interface ShareBookingTextRequestCallback {
    void onShareBookingTextOK(Booking booking, String message);
    void onShareBookingTextError(Booking booking, String error);
}

/*
 * Receives a booking request's result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

public interface BookingProcessCallback {
    void onBookingOK();
    void onBookingError(String error);
}

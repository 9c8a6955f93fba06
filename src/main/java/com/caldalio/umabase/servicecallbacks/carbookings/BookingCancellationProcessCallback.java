/*
 * Receives a booking cancellation's result: plain success, or an error string.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

public interface BookingCancellationProcessCallback {

    void onBookingCancelledOK();

    void onBookingCancellationError(String error);
}

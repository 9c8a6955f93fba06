/*
 * Receives a pre-booking check's result: success, an error string with three boolean flags, or a
 * duplicate Booking.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

public interface PreBookingProcessCallback {
    void onPreBookingOk();
    void onPreBookingError(String error, boolean fatal, boolean showErrorButOperationContinues, boolean showCallToCenter);
    void onBookingDuplicateDetected(Booking bookingDuplicated);
}

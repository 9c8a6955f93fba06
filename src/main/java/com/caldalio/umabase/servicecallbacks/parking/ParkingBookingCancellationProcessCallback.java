/*
 * Receives a parking cancellation's result; both outcomes carry the ParkingBooking, and failure
 * also carries an error string.
 */
package com.caldalio.umabase.servicecallbacks.parking;

import com.caldalio.umabase.model.parking.ParkingBooking;

public interface ParkingBookingCancellationProcessCallback {
    void onParkingBookingCancellationOk(ParkingBooking booking);
    void onParkingBookingCancellationError(ParkingBooking booking, String error);
}

/*
 * Receives the list of shared compatible bookings found; there is no error method.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

import java.util.ArrayList;

public interface SharedCompatibleBookingsCallback {
    void onSharedBookingsFound(ArrayList<Booking> bookings);
}

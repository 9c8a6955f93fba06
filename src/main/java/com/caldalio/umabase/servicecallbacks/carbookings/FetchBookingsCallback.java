/*
 * Receives a list of bookings together with a boolean cache flag.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import com.caldalio.umabase.model.booking.Booking;

import java.util.ArrayList;

public interface FetchBookingsCallback {

    void onListBookings(ArrayList<Booking> bookings, boolean cache);
}

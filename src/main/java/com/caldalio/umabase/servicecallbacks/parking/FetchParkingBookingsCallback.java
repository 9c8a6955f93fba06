/*
 * Receives a list of parking bookings together with a boolean cache flag.
 */
package com.caldalio.umabase.servicecallbacks.parking;

import com.caldalio.umabase.model.parking.ParkingBooking;

import java.util.ArrayList;

public interface FetchParkingBookingsCallback {

    void onListParkingBookings(ArrayList<ParkingBooking> bookings, boolean cache);
}

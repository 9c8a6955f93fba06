/*
 * Receives taxi tracking updates for a booking: each new cab position and each ETA refresh,
 * flagged as pickup or destination tracking.
 */
package com.caldalio.umabase.ui.util;

import com.caldalio.umabase.model.booking.Booking;

public interface ITrackingTaxiListener {
    public void onTrackingCabLocationUpdated(Booking booking, boolean isPickupTracking, double lat, double lon);

    public void onTrackingETAUpdated(Booking booking, boolean isPickupTracking);
}

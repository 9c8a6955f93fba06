/*
 * Receives taxi positions as android.location.Location values, one per call.
 */
package com.caldalio.umabase.servicecallbacks.carbookings;

import android.location.Location;

public interface TrackingTaxiCallback {
    void onTaxiLocation(Location location);
}

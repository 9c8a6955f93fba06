/*
 * Events a listener can receive: logout, an available app update, taxi tracking becoming available
 * for a booking, text messages, Play Services errors, location changes, controller status changes
 * and booking updates. isVisible is the only method that returns a value, letting the listener
 * report whether it is currently showing.
 */
package com.caldalio.umabase.services;

import android.location.Location;

import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.model.util.AppAvailableVersions;

public interface ControllerServiceListener {
    void onUserLogout();

    void onAppUpdateAvailable(AppAvailableVersions versions, int versionCode);

    void onTaxiTrackingAvailable(Booking booking, String lastTaxiDestinationAddress);

    void onTextMessageReceived(String message);

    void onPlayServicesError(int errorCode, boolean isUserResolvableError);

    void onLocationChanged(Location location, float accuracy);

    boolean isVisible();

    void onServiceControllerStatusChanged(int serviceStatus,int phonePrefix);

    void onBookingPaymentMethodUpdated(Booking booking);

    void onBookingUpdated(Booking booking, String message);
}

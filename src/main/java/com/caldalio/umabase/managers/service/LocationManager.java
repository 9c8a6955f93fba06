package com.caldalio.umabase.managers.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.caldalio.umabase.services.ControllerService;

/**
 * The service's location source. Fixes from the enabled providers are delivered on the main
 * thread (the init thread's Looper never loops) and handed to ControllerService.locationChanged.
 */
public class LocationManager {

    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 5;

    private ControllerService service;
    private android.location.LocationManager platformLocationManager;
    private volatile Location currentLocation;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
            service.locationChanged(location, location.getAccuracy());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void init(ControllerService service) {
        this.service = service;
        platformLocationManager = (android.location.LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    public void close() {
        stopLocationTracking();
    }

    /**
     * Requests updates from every provider that is enabled now.
     */
    public void startLocationTracking() {
        if (isGPSEnabled()) {
            platformLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                    MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
        }
        if (isNetworkLocationEnabled()) {
            platformLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
        }
    }

    public void stopLocationTracking() {
        platformLocationManager.removeUpdates(listener);
    }

    public boolean isGPSEnabled() {
        return platformLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkLocationEnabled() {
        return platformLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }

    /**
     * From Android 6 the system no longer uses this setting (the mock location app is picked in the
     * developer options), so there it normally reads as off.
     */
    @SuppressWarnings("deprecation")
    public boolean areMockLocationsEnabled() {
        return Settings.Secure.getInt(service.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    /**
     * The newest of the latest fix received while tracking and the last known locations of all
     * providers (the more accurate one on equal times). Null when there is none.
     */
    public Location getCurrentLocation() {
        Location best = currentLocation;
        for (String provider : platformLocationManager.getAllProviders()) {
            Location l = platformLocationManager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime()
                    || (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy()))) {
                best = l;
            }
        }
        return best;
    }

}

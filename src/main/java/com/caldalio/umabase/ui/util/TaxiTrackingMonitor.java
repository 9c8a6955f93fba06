/*
 * Follows one booking's assigned taxi toward a target point. start launches a background thread
 * that asks tuiController for the taxi location every 12 seconds, with this monitor as the
 * callback. Each location result goes through tuiController.runOnUIThread; it is stored on the
 * booking and passed to the listener, and when the cab has moved far enough an ETA to the target
 * is requested. ETA results update the pickup or destination ETA and distance on the booking,
 * depending on isPickupTracking, and then notify the listener.
 */
package com.caldalio.umabase.ui.util;

import android.location.Location;

import com.caldalio.umabase.geo.ETACallback;
import com.caldalio.umabase.geo.ETAResult;
import com.caldalio.umabase.model.booking.Booking;
import com.caldalio.umabase.servicecallbacks.carbookings.TrackingTaxiCallback;
import com.caldalio.umabase.ui.TakseeUIController;
import com.caldalio.umabase.util.GeoUtils;

public class TaxiTrackingMonitor implements TrackingTaxiCallback, ETACallback {
    private final TakseeUIController tuiController;
    private final double targetLat;
    private final double targetLon;
    private final Booking booking;
    private final ITrackingTaxiListener listener;
    private final boolean isPickupTracking;
    /**
     * Set by start and cleared only by stop(false). ETA results are applied only while it is true.
     */
    private boolean _keepTrackingTaxi;
    private volatile Thread trackingTaxiThread;
    private TrackingTaxiTask trackingTaxiTask;
    /**
     * The last position that triggered an ETA request; (0,0) means no request has been made yet.
     */
    private double lastLon;
    private double lastLat;
    /**
     * Counts location errors and is reset to 0 on any good position.
     */
    private int taxiLocationErrorCount;
    private boolean anyTaxiLocationReceivedOk;

    public TaxiTrackingMonitor(TakseeUIController tuiController, double targetLat, double targetLon, Booking booking, ITrackingTaxiListener listener, boolean isPickupTracking) {
        this.tuiController = tuiController;
        this.targetLat = targetLat;
        this.targetLon = targetLon;
        this.booking = booking;
        this.listener = listener;
        this.isPickupTracking = isPickupTracking;
    }

    public Booking getBooking() {
        return booking;
    }

    public boolean isPickupTracking() {
        return isPickupTracking;
    }

    /**
     * Calling start again while the thread exists only sets the flag and starts no second poller.
     */
    public void start() {
        _keepTrackingTaxi = true;
        if (this.trackingTaxiThread == null) {
            trackingTaxiTask = new TrackingTaxiTask(this);
            trackingTaxiThread = new Thread(trackingTaxiTask, "TrackingTaxiTask");
            trackingTaxiThread.start();
        }
    }

    /**
     * stop(true) ends polling but leaves _keepTrackingTaxi as it was, so a pending ETA result can
     * still be applied. stop(false) also makes such results be dropped.
     */
    public void stop(boolean clearFlag) {
        if (!clearFlag) {
            _keepTrackingTaxi = false;
        }

        if (trackingTaxiThread != null) {
            // The task's stop flag is set before the interrupt, so when the interrupt wakes the
            // sleep, the loop sees the flag and exits.
            trackingTaxiTask.stop();
            trackingTaxiTask = null;
            trackingTaxiThread.interrupt();
            trackingTaxiThread = null;
        }
    }

    @Override
    public void onTaxiLocation(final Location loc) {
        tuiController.runOnUIThread(new Runnable() {
            public void run() {
                // A null location, or one at exactly (0,0), counts as an error.
                if (loc != null && ((loc.getLatitude() != 0) || (loc.getLongitude() != 0))) {
                    _onTaxiLocationUpdated(false, loc.getLatitude(), loc.getLongitude());
                } else {
                    //Error retrieving taxi pos
                    _onTaxiLocationUpdated(true, 0, 0);
                }
            }
        });
    }

    public void _onTaxiLocationUpdated(boolean error, double lat, double lon) {
        if (error) {
            if (anyTaxiLocationReceivedOk) {
                taxiLocationErrorCount++;
            } else {
                //Keep on waiting for positions while not even one is received.
                taxiLocationErrorCount++;
            }
        } else {
            anyTaxiLocationReceivedOk = true;
            taxiLocationErrorCount = 0;
            // The position is saved on the booking before the listener is told, so the listener
            // can read it from the booking.
            booking.setLastAssignedCabLocation(lat, lon);
            listener.onTrackingCabLocationUpdated(booking, isPickupTracking, lat, lon);

            //Request a new ETA on the first position, or when the cab moved more than 200 m.
            if ((lastLat == 0 && lastLon == 0) || (GeoUtils.getDistanceM(lat, lon, lastLat, lastLon) > 200)) {
                // The reference point moves only when a request is made. So steps of 150 m each
                // trigger a new ETA once their total distance from the last reference passes 200
                // m.
                lastLat = lat;
                lastLon = lon;
                _requestETAUpdate(lat, lon);
            }
        }
    }

    private void _requestETAUpdate(double sourceLat, double sourceLon) {
        tuiController.requestETA(sourceLat, sourceLon, targetLat, targetLon, this);
    }

    @Override
    public void onETAResult(final ETAResult result) {
        tuiController.runOnUIThread(new Runnable() {
            public void run() {
                if (_keepTrackingTaxi) {
                    if (result != null) {
                        // The duration becomes whole minutes by truncation, with a floor of 1. For
                        // example, 179 s gives 2 and 45 s gives 1.
                        int roundedMins = (int) (result.getDurationS() / 60L);
                        if (roundedMins < 1) {
                            roundedMins = 1;
                        }

                        if (isPickupTracking) {
                            booking.setPickupETAMins(roundedMins);
                            booking.setPickupCabDistM(result.getDistancetM());
                        } else {
                            booking.setDestinationETAMins(roundedMins);
                            booking.setDestCabDistM(result.getDistancetM());
                        }
                    }

                    //Even if result could not be retrieved, notify list and give a chance to update status text.
                    listener.onTrackingETAUpdated(booking, isPickupTracking);
                }
            }
        });
    }

    /*
        Tracking taxi thread
        **************************************************************************************************
         */
    public class TrackingTaxiTask implements Runnable {
        private volatile boolean stop = false;
        /**
         * The callback is the monitor itself, passed in by start.
         */
        private TrackingTaxiCallback callback;

        public TrackingTaxiTask(TrackingTaxiCallback callback) {
            this.callback = callback;
        }

        public void stop() {
            stop = true;
        }

        public void run() {
            // The location request comes at the top of each pass, so one is sent as soon as the
            // thread starts and then every 12 seconds until stopped.
            while (!stop) {
                tuiController.requestTaxiLocation(booking, callback);

                try {
                    //Poll every 12 seconds
                    Thread.sleep(12000L);
                } catch (InterruptedException intEx) {
                }
            }
        }
    }
}

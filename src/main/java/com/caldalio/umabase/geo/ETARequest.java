/*
 * Runs one ETA calculation as a Runnable. run() queries the engine, deregisters itself from the
 * GeoCoderManager, then delivers the result unless cancel() came first. The owner should pass the
 * running thread to setThread so that cancel can interrupt it.
 */
package com.caldalio.umabase.geo;

import com.caldalio.umabase.managers.service.GeoCoderManager;
import com.caldalio.umabase.util.Debug;

public class ETARequest implements Runnable {

    private ETACallback callback;
    private double fromLat, fromLon, toLat, toLon;
    private Thread thread;
    private IGeoETAEngine geoETAEngine;
    private GeoCoderManager geoManager;

    /**
     * Checked once, after the calculation; a cancel arriving after that check cannot suppress the
     * callback.
     */
    boolean stop = false;

    public ETARequest(
            final double fromLat, final double fromLon,
            final double toLat, final double toLon,
            final ETACallback callback,
            final IGeoETAEngine geoETAEngine,
            final GeoCoderManager geoManager) {
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.callback = callback;
        this.geoETAEngine = geoETAEngine;
        this.geoManager = geoManager;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ETAResult eta = null;
        try {
            eta = geoETAEngine.calculateETA(fromLat, fromLon, toLat, toLon);
        } catch (final Exception e) {
            Debug.e("ETARequest: Error calculating ETA", e);
            eta = null;
        }

        // Deregistration happens before the callback, even for cancelled or failed requests.
        geoManager._removeETARequest(this);
        if (!stop)
            callback.onETAResult(eta);
    }

    public void cancel() {
        this.stop = true;
        if (this.thread != null) {
            try {
                this.thread.interrupt();
            } catch (final Exception e) {
                Debug.w("ETARequest: Controlled error cancelling resuest", e);
            }
        }
    }
}

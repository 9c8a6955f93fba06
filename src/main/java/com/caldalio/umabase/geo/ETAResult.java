/*
 * Holds an ETA's duration in seconds, fixed at construction, and an optional distance in meters
 * that stays 0 unless setDistanceM is called.
 */
package com.caldalio.umabase.geo;

public class ETAResult {
    private long durationS, distancetM;

    public ETAResult(final long durationS) {
        this.durationS = durationS;
    }

    public void setDistanceM(final long distancetM) {
        this.distancetM = distancetM;
    }

    public long getDistancetM() {
        return distancetM;
    }

    public long getDurationS() {
        return durationS;
    }

    @Override
    public String toString() {
        return
                "[durationS=" + durationS +
                        ", distancetM=" + distancetM + ']';
    }
}

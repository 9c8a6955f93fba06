/*
 * Creation goes only through buildFromDegrees, since the constructor is private; values are stored
 * as given, with no range check or normalisation, and final fields keep them fixed.
 */
package com.caldalio.umabase.model.geo;

/**
 * An immutable coordinate in degrees.
 */
public class GeoPoint {

    private final double latDegrees;
    private final double lonDegrees;

    private GeoPoint(double latDegrees, double lonDegrees) {
        this.latDegrees = latDegrees;
        this.lonDegrees = lonDegrees;
    }

    public static GeoPoint buildFromDegrees(double lat, double lon) {
        return new GeoPoint(lat, lon);
    }

    public double getLatDegrees() {
        return latDegrees;
    }

    public double getLonDegrees() {
        return lonDegrees;
    }

}

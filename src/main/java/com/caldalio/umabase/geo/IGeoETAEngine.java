/*
 * Computes the trip between two lat/lon points; ETARequest turns exceptions into null.
 */
package com.caldalio.umabase.geo;

public interface IGeoETAEngine {
    ETAResult calculateETA(
            final double fromLat, final double fromLon,
            final double toLat, final double toLon) throws Exception;
}

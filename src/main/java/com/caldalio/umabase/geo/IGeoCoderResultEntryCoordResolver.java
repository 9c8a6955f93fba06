/*
 * Resolves an entry's coordinates and reports the outcome to the supplied callback.
 */
package com.caldalio.umabase.geo;

public interface IGeoCoderResultEntryCoordResolver {
    void fetchCoords(
            final GeoCoderResultEntry lookupResult,
            final IFetchGeoCoderResultCoordsCallback resultCallback);
}

/*
 * Reports whether fetching an entry's coordinates succeeded, along with that entry.
 */
package com.caldalio.umabase.geo;

public interface IFetchGeoCoderResultCoordsCallback {
    void onFetchGeoCoderResultCoords(
            final boolean ok, final GeoCoderResultEntry result);
}

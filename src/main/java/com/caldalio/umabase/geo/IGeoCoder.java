/*
 * Pluggable forward geocoder: call init with the service first, then look up address text near two
 * reference points, and close when finished; lookup may throw.
 */
package com.caldalio.umabase.geo;

import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.services.ControllerService;

public interface IGeoCoder {
    void init(final ControllerService controller);

    GeoCoderResult lookup(
            final String address,
            final GeoPoint refLeft, final GeoPoint refRight,
            final boolean closeCoincidence)
            throws Exception;

    void close();
}

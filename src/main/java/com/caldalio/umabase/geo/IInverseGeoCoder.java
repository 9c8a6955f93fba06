/*
 * Reverse geocoder: after init, turns a latitude and longitude into an address string; close
 * releases it.
 */
package com.caldalio.umabase.geo;

import com.caldalio.umabase.services.ControllerService;

public interface IInverseGeoCoder {
    void init(final ControllerService controller);

    String lookup(final double lat, final double lon);

    void close();
}

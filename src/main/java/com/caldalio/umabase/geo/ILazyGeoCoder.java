/*
 * Geocoder with an extra prepare() step for setup deferred until before lookups.
 */
package com.caldalio.umabase.geo;

public interface ILazyGeoCoder extends IGeoCoder {
    void prepare();
}

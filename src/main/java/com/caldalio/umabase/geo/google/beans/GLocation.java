package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A point in degrees, as Google sends it ("lat", "lng").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GLocation {
    public double lat;
    public double lng;
}

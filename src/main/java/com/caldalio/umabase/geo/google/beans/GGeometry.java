package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "geometry" object of a Google result. Only its location is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GGeometry {
    public GLocation location;
}

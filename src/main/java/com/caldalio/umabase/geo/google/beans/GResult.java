package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One result of the Google Geocoding API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GResult {
    public String formatted_address;
    public GGeometry geometry;
    public String[] types;
}

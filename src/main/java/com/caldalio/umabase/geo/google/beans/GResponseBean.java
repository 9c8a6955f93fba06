package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google Geocoding API response. Field names are the JSON keys, and keys not listed here are
 * skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GResponseBean {
    public GResult[] results = new GResult[0];
}

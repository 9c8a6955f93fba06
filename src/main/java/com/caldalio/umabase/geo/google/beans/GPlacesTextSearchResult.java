package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One result of the Google Places Text Search API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GPlacesTextSearchResult {
    public String name;
    public String formatted_address;
    public String icon;
    public GGeometry geometry;
    public String[] types;
}

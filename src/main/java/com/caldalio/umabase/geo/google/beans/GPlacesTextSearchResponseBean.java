package com.caldalio.umabase.geo.google.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google Places Text Search API response. Field names are the JSON keys, and keys not listed here
 * are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GPlacesTextSearchResponseBean {
    public GPlacesTextSearchResult[] results = new GPlacesTextSearchResult[0];
}

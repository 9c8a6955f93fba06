/*
 * Geocodes free text through the Google Places text search web service and turns each usable
 * result into a GeoCoderResultEntry. lookup either calls the Places request path or, after a
 * failure, the inherited geocoder with placesOnly false. _placesLookup builds the query URL, opens
 * the connection and passes it to _processPlacesLookupResponse, which checks the status, parses
 * the JSON and filters and maps results. The placesError flag is shared by all calls. init must
 * run first because it sets the service used to track errors.
 */
package com.caldalio.umabase.geo.google;

import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.geo.IGeoETAEngine;
import com.caldalio.umabase.geo.IInverseGeoCoder;
import com.caldalio.umabase.geo.google.beans.GPlacesTextSearchResponseBean;
import com.caldalio.umabase.geo.google.beans.GPlacesTextSearchResult;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.GeoUtils;
import com.caldalio.umabase.util.JSONUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.net.NameValuePair;
import com.caldalio.umabase.util.net.URLEncodedUtils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A Google Places Web Services API Geocoder
 *
 */
public class GooglePlacesWSGeoCoder extends GoogleGeoCoder implements IInverseGeoCoder, IGeoETAEngine {
    /**
     * Query parameter names sent to the text search endpoint; the location and radius pair is
     * added only when both search points are given.
     */
    private static final String PARAM_QUERY = "query";
    private static final String PARAM_KEY = "key";
    private static final String PARAM_LANG = "language";
    private static final String PARAM_LOCATION = "location";
    private static final String PARAM_RADIUS = "radius";
    private static final String URL_TEXTSEARCH
            = "https://maps.googleapis.com/maps/api/place/textsearch/json";

    /**
     * Place type strings compared against each result's types array to set the matching flags on
     * the entry.
     */
    private static final String TYPE_ESTABLISHMENT = "establishment";
    private static final String TYPE_POI = "point_of_interest";
    private static final String TYPE_TRAIN_STATION = "train_station";
    private static final String TYPE_SUBWAY_STATION = "subway_station";
    private static final String TYPE_BUS_STATION = "bus_station";
    private static final String TYPE_AIRPORT = "airport";
    /**
     * Set by the first exception that reaches _placesLookup's catch and cleared only by init, so a
     * single failure switches all later lookups to the inherited geocoder; volatile so other
     * threads see the change.
     */
    private volatile boolean placesError;
    private volatile ControllerService service;

    /**
     * Resets placesError so that a fresh init tries Places again, and stores the service before
     * the parent is initialised.
     */
    @Override
    public void init(ControllerService service) {
        this.service = service;
        placesError = false;
        super.init(service);
    }

    /**
     * The failing call itself is not retried: after an exception _placesLookup still returns its
     * result, and only the next call takes the fallback branch.
     */
    @Override
    public GeoCoderResult lookup(String query, GeoPoint base, GeoPoint direction, boolean placesOnly) throws Exception {
        GeoCoderResult ret;
        if(placesError) {
            ret = super.lookup(query, base, direction, false); // fall back to standard geocoder
        } else {
            ret =  _placesLookup(query, base, direction, placesOnly);
        }

        return ret;

    }

    /**
     * Adds the query, key and default language parameters, and optionally a location bias, then
     * fills a new result from the response; without a base and a direction the search has no
     * location bias.
     */
    private GeoCoderResult _placesLookup(String text, GeoPoint base, GeoPoint direction,
                                         boolean placesOnly) throws Exception {
        GeoCoderResult result = new GeoCoderResult();
        List<NameValuePair> params = new ArrayList<>(5);
        params.add(new NameValuePair(PARAM_QUERY, text));
        params.add(new NameValuePair(PARAM_KEY, getPlacesWSAPIKey()));
        params.add(new NameValuePair(PARAM_LANG, Locale.getDefault().getLanguage()));

        // Example: base 40.0,-3.0 and direction 42.0,-3.0 give centre 41.0,-3.0; a distance of
        // about 222400 m becomes a radius of 74133 m after integer division.
        if (direction != null && base != null) {
            // center the search halfway between the base and direction points, with a radius
            // of a third of the distance between them
            double centerLat = (direction.getLatDegrees() + base.getLatDegrees()) / 2;
            double centerLon = (direction.getLonDegrees() + base.getLonDegrees()) / 2;
            int maxDistance = GeoUtils.getDistanceM(direction.getLatDegrees(), direction.getLonDegrees(),
                    base.getLatDegrees(), base.getLonDegrees());
            maxDistance /= 3;
            params.add(new NameValuePair(PARAM_LOCATION, centerLat + "," + centerLon));
            params.add(new NameValuePair(PARAM_RADIUS, Integer.toString(maxDistance)));
        }
        // An exception from building the URL is thrown here, outside the try, so it reaches the
        // caller without setting placesError.
        URL url = new URL(URL_TEXTSEARCH + '?' + URLEncodedUtils.format(params, "UTF-8"));

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();

            _processPlacesLookupResponse(urlConnection, result);

        } catch (Exception e) {
            // The result returned afterwards holds only entries added before the failure, if any.
            placesError = true; // won't try it anymore
            Debug.e("GooglePlacesWSGeoCoder:lookup: Error!!!", e);
            service.trackErrorEvent("Google places lookup failed",
                    "Error processing response: " + e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection on both success and failure.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Handles only 2xx responses; any other status, including the 0 left when getResponseCode
     * throws, is logged and tracked instead of parsed.
     */
    private void _processPlacesLookupResponse(HttpURLConnection urlConnection,
                                              GeoCoderResult result) {
        // Stays 0 if reading the status throws, which sends the code to the bad-status branch.
        int responseCode = 0;
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (Exception e) {
            Debug.e("Error processing places lookup response", e);
        }
        if (responseCode >= 200 && responseCode < 300) {
            GPlacesTextSearchResponseBean resp = null;
            try {
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                // Parse failures are caught as Throwable, so resp stays null and no entries or
                // zero-results event follow.
                resp = JSONUtils.readGPlacesTextSearchResponseBean(in);
            } catch (Throwable e) {
                Debug.e("GooglePlacesWSGeoCoder: Error parsing JSON response: "
                        + e.getMessage(), e);
                service.trackErrorEvent("Google places lookup failed",
                        "Error parsing JSON response:" + e.getMessage());
            }
            if (resp != null) {
                GPlacesTextSearchResult[] theResults = resp.results;
                if (theResults != null && theResults.length > 0) {

                    for (GPlacesTextSearchResult theResult : theResults) {

                        // treat the literal string "null" as a missing value
                        if ("null".equals(theResult.name)) {
                            theResult.name = null;
                        }
                        if ("null".equals(theResult.formatted_address)) {
                            theResult.formatted_address = null;
                        }
                        if ("null".equals(theResult.icon)) {
                            theResult.icon = null;
                        }

                        // A result is kept only with a non-empty name and address, a geometry
                        // location, and coordinates that are not both zero; for example lat 0, lng
                        // 10 is kept but 0,0 is skipped.
                        if (!ValidationUtils.isNoEmpty(theResult.name)
                                || theResult.geometry == null
                                || theResult.geometry.location == null
                                || !ValidationUtils.isNoEmpty(theResult.formatted_address)
                                || !(theResult.geometry.location.lat != 0
                                || theResult.geometry.location.lng != 0)) {
                            continue; // discard invalid results from API
                        }

                        GeoCoderResultEntry entry = new GeoCoderResultEntry();
                        entry.setType(7);
                        entry.setTitle(theResult.name);
                        entry.setSubtitle(theResult.formatted_address);
                        // Name and address are non-empty here, which _buildDescForTaxi relies on.
                        entry.setDescriptionForTaxi(_buildDescForTaxi(theResult));
                        entry.setPOI(_hasType(theResult.types, TYPE_POI));
                        entry.setAirport(_hasType(theResult.types, TYPE_AIRPORT));
                        entry.setTrainStation(_hasType(theResult.types, TYPE_TRAIN_STATION));
                        entry.setSubwayStation(_hasType(theResult.types, TYPE_SUBWAY_STATION));
                        entry.setBusStation(_hasType(theResult.types, TYPE_BUS_STATION));
                        entry.setEstablishment(_hasType(theResult.types, TYPE_ESTABLISHMENT));
                        entry.setIconURL(theResult.icon);
                        entry.setCoords(GeoPoint.buildFromDegrees(theResult.geometry.location.lat,
                                theResult.geometry.location.lng));
                        entry.setFromGooglePlacesAPI(true);

                        result.addEntry(entry);
                    }
                } else {
                    // Reached when the response parsed but its results array is null or empty.
                    service.trackErrorEvent("Foursquare API returned 0 results",
                            "No results");
                }
            }
        } else {
            Debug.e("FoursquareGeoCoder: Bad response code: " + responseCode);
            service.trackErrorEvent("Foursquare API request failed",
                    "Bad response status:" + responseCode);
        }
    }

    /**
     * Example: name "Atocha" with address "Atocha, Madrid" returns the address alone; name "Cafe
     * X" with address "Main St 1" returns "Cafe X - Main St 1".
     */
    private CharSequence _buildDescForTaxi(GPlacesTextSearchResult theResult) {
        if (theResult.formatted_address.startsWith(theResult.name)) {
            return theResult.formatted_address; // the address already starts with the name
        }
        return theResult.name + " - " +theResult.formatted_address;
    }

    /**
     * Returns true when any element equals typeToTest; the loop stops at the first match, and a
     * null or empty array gives false.
     */
    private boolean _hasType(String[] types, String typeToTest) {
        if (types == null || types.length == 0) {
            return false;
        }
        boolean ret = false;
        for (int i = 0; !ret && i < types.length; i++) {
            ret = typeToTest.equals(types[i]);
        }
        return ret;
    }


    /**
     * Releases only what the parent holds; this class keeps no connection open between calls.
     */
    @Override
    public void close() {
        super.close();
    }
}

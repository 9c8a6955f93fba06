/*
 * Turns coordinates into an address string, addresses into lists of located candidates, and
 * origin/destination pairs into driving duration and distance, each with one HTTP GET to a Google
 * Maps web service JSON endpoint. Each public lookup builds its query and appends the Maps API key
 * when one is available. It then opens an HttpURLConnection, hands it to a response step that
 * checks for a 2xx code and parses the body, and disconnects in finally. API keys are decoded
 * lazily from string resources on first use and kept in volatile fields behind synchronized
 * getters. init has to run before any lookup, since every lookup reads the service field.
 */
package com.caldalio.umabase.geo.google;

import android.annotation.SuppressLint;

import com.caldalio.umabase.R;
import com.caldalio.umabase.geo.ETAResult;
import com.caldalio.umabase.geo.GeoCoderResult;
import com.caldalio.umabase.geo.GeoCoderResultEntry;
import com.caldalio.umabase.geo.IGeoCoder;
import com.caldalio.umabase.geo.IGeoETAEngine;
import com.caldalio.umabase.geo.IInverseGeoCoder;
import com.caldalio.umabase.geo.google.beans.GResponseBean;
import com.caldalio.umabase.geo.google.beans.GResult;
import com.caldalio.umabase.model.geo.GeoPoint;
import com.caldalio.umabase.services.ControllerService;
import com.caldalio.umabase.util.Debug;
import com.caldalio.umabase.util.JSONUtils;
import com.caldalio.umabase.util.Obfuscator;
import com.caldalio.umabase.util.StringUtils;
import com.caldalio.umabase.util.ValidationUtils;
import com.caldalio.umabase.util.net.NameValuePair;
import com.caldalio.umabase.util.net.URLEncodedUtils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocoder, reverse geocoder and ETA engine backed by the Google Maps web services.
 */
@SuppressLint("DefaultLocale")
public class GoogleGeoCoder implements IInverseGeoCoder, IGeoCoder, IGeoETAEngine {
	private static final String GOOGLE_GEOCODER_URL_BASE = "https://maps.googleapis.com/maps/api/geocode/json";
	/**
	 * Positional arguments are latitude, longitude and language code, in that order.
	 */
	private static final String GOOGLE_INV_GEOCODER_URL_PATTERN = GOOGLE_GEOCODER_URL_BASE + "?latlng=%1$s,%2$s&sensor=true&language=%3$s";

	private static final String ETA_BASE_URL = "https://maps.googleapis.com/maps/api/distancematrix/json";
	private static final String PARAM_SENSOR = "sensor";
	private static final String PARAM_LANG = "language";
	private static final String PARAM_ADDRESS = "address";
	private static final String PARAM_BOUNDS = "bounds";
	private static final String PARAM_KEY = "key";

	/** Result types reported by the geocoder */
	private static final String RESULT_TYPE_ESTABLISHMENT = "establishment";
	private static final String RESULT_TYPE_TRAIN_ST = "train_station";
	private static final String RESULT_TYPE_BUS_ST = "bus_station";
	private static final String RESULT_TYPE_SUBWAY_ST = "subway_station";
	private static final String RESULT_TYPE_AIRPORT = "airport";
	private static final String RESULT_TYPE_POI = "point_of_interest";

	/**
	 * Six decimals at width 8; under a locale with a comma decimal separator, 40.416775 formats as
	 * "40,416775", which is why every use is followed by replace(',', '.') to give "40.416775".
	 */
	private static final String COORD_PATTERN = "%8.6f";

	private ControllerService service;

	/**
	 * Null until decoded; stays null when the resource is empty or decoding fails, so the getters
	 * retry the decode on each call in that case.
	 */
	private volatile String google_maps_ws_apikey;
	private volatile String google_places_ws_apikey;


	@Override
	public void init(ControllerService service) {
		this.service = service;
	}// init()

	/**
	 * Stripped by _cleanAddress from the end of returned addresses, checked once each in array
	 * order.
	 */
	private static final String[] SUFFIXES_TO_CLEAR = {", Spain", ", Espa\u00f1a"};

	/**
	 * Returns the first result's cleaned formatted address, or null on any failure; failures are
	 * logged and also reported through trackErrorEvent.
	 */
	@Override
	public String lookup(double mLat, double mLng) {
		String result = null; // default value

		// Language comes from the service's fleet language code, whereas the forward lookup uses
		// the device default locale.
		String google_url = String.format(GOOGLE_INV_GEOCODER_URL_PATTERN, String.format(COORD_PATTERN, mLat)
				.replace(',', '.'), String.format(COORD_PATTERN, mLng).replace(',', '.'), service.getFleetLangCode());

		String google_ws_apikey = getGoogleMapsWSAPIKey();
		if (google_ws_apikey != null && google_ws_apikey.length() > 0) {
			// The key is appended as-is, without URL encoding, unlike the forward lookup and ETA
			// builders.
			google_url += "&key=" + google_ws_apikey;
		}

		URL url;
		HttpURLConnection urlConnection = null;
		try {
			url = new URL(google_url);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			result = _processInvGeoCoderResponse(urlConnection);
		} catch (Exception e) {
			Debug.e("GoogleInverseGeoCoder:lookup: Error!!!", e);
			service.trackErrorEvent("Google reverse geocoding failed", "Error processing request: " + e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}// lookup()

	private String _processInvGeoCoderResponse(HttpURLConnection urlConnection) {
		String result = null; // default value

		int responseCode;
		try {
			// A failure reading the status leaves code 0, which falls into the bad-code branch so
			// it is still reported.
			responseCode = urlConnection.getResponseCode();
		} catch (Exception e) {
			Debug.e("GoogleInverseGeoCoder: Error reading Google response", e);
			responseCode = 0;
		}

		if (responseCode >= 200 && responseCode < 300) {
			// The request was successfull
			GResponseBean res = null;
			try {
				// Catching Throwable turns any parse failure into a null bean, which then reports
				// the "0 results" event.
				res = JSONUtils.readGoogleGeoCoderResponseBean(new BufferedInputStream(urlConnection.getInputStream()));
			} catch (Throwable e) {
				Debug.e("GoogleInverseGeoCoder: Error parsing JSON response: " + e.getMessage(), e);
				res = null;
			}

			// Only the first result is used; later ones are ignored.
			if (res != null && res.results.length > 0) {
				result = _cleanAddress(res.results[0].formatted_address);
			} else {
				service.trackErrorEvent("Google reverse geocoding has 0 results", "No results");
			}
		} else {
			Debug.e("GoogleInverseGeoCoder: Bad response code: " + responseCode);
			service.trackErrorEvent("Google reverse geocoding failed", "Bad response code: " + responseCode);
		}// if

		return result;
	}// _processInvGeoCoderResponse()

	/**
	 * The URL is built outside the try, so a malformed URL propagates to the caller; connection
	 * failures or a non-2xx code give null, while an unparseable body or no usable entries give an
	 * empty result.
	 */
	@Override
	public GeoCoderResult lookup(String address, GeoPoint mLocation, GeoPoint mBoundariesNE, boolean isComplete) throws Exception {
		GeoCoderResult result = null; // default value

		// Build the url
		URL url;
		List<NameValuePair> nvpairs = new ArrayList<NameValuePair>(5);
		nvpairs.add(new NameValuePair(PARAM_SENSOR, "true"));
		nvpairs.add(new NameValuePair(PARAM_ADDRESS, address)); // The URL
																// builder takes
																// care of
																// encoding
		nvpairs.add(new NameValuePair(PARAM_LANG, Locale.getDefault().getLanguage()));

		// Bounds
		if (mBoundariesNE != null && mLocation != null) {
			// mLocation serves as the south-west corner and mBoundariesNE as the north-east,
			// giving for example "40.400000,-3.700000|40.450000,-3.650000"; bounds are sent only
			// when both points are non-null.
			String swLat = String.format(COORD_PATTERN, mLocation.getLatDegrees()).replace(',', '.');
			String swLng = String.format(COORD_PATTERN, mLocation.getLonDegrees()).replace(',', '.');
			String neLat = String.format(COORD_PATTERN, mBoundariesNE.getLatDegrees()).replace(',', '.');
			String neLng = String.format(COORD_PATTERN, mBoundariesNE.getLonDegrees()).replace(',', '.');

			// 44 is only the initial capacity; longer coordinates just grow the builder.
			StringBuilder cc = new StringBuilder(44);
			cc.append(swLat).append(',').append(swLng).append('|').append(neLat).append(',').append(neLng);

			nvpairs.add(new NameValuePair(PARAM_BOUNDS, cc.toString()));
		}

		String google_ws_apikey = getGoogleMapsWSAPIKey();
		if (google_ws_apikey != null && google_ws_apikey.length() > 0) {
			nvpairs.add(new NameValuePair(PARAM_KEY, google_ws_apikey));
		}

	    // URLEncodedUtils encodes each value, so spaces in the address and the '|' in bounds are
	    // escaped here.
	    url = new URL(GOOGLE_GEOCODER_URL_BASE + "?" + URLEncodedUtils.format(nvpairs, "UTF-8"));
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			result = _processGeoCoderResponse(urlConnection);
		} catch (Exception e) {
			Debug.e("GoogleGeoCoder:lookup: Error!!!", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}// lookup()

	private GeoCoderResult _processGeoCoderResponse(HttpURLConnection urlConnection) {
		GeoCoderResult result = null; // default value

		int responseCode;
		try {
			responseCode = urlConnection.getResponseCode();
		} catch (Exception e) {
			responseCode = 0;
			Debug.e("GoogleGeoCoder: Error processing Google geocoder response");
		}

		if (responseCode >= 200 && responseCode < 300) {
			// The request was successfull
			GResponseBean res = null;
			try {
				res = JSONUtils.readGoogleGeoCoderResponseBean(new BufferedInputStream(urlConnection.getInputStream()));
			} catch (Throwable e) {
				Debug.e("GoogleGeoCoder: Error parsing JSON response: " + e.getMessage(), e);
				res = null;
			}

			// Created even when parsing failed, so any 2xx response yields a non-null, possibly
			// empty result.
			result = new GeoCoderResult();
			if (res != null && res.results.length > 0) {
				for (int i = 0; i < res.results.length; i++) {
					GResult candidate = res.results[i];

					// Do not process entries without address or coords
					if (ValidationUtils.isNoEmpty(candidate.formatted_address) && candidate.geometry != null && candidate.geometry.location != null) {
						String formatted_address = _cleanAddress(candidate.formatted_address);

						GeoCoderResultEntry entry = new GeoCoderResultEntry();
						entry.setType(7);
						entry.setTitle(formatted_address);
						entry.setDescriptionForTaxi(formatted_address);
						entry.setCoords(GeoPoint.buildFromDegrees(candidate.geometry.location.lat, candidate.geometry.location.lng));

						// Each flag is true when the candidate's types array holds the matching
						// type string.
						entry.setAirport(isAirport(candidate));
						entry.setTrainStation(isTrainStation(candidate));
						entry.setSubwayStation(isSubwayStation(candidate));
						entry.setBusStation(isBusStation(candidate));
						entry.setEstablishment(isEstablishment(candidate));
						entry.setPOI(isPOI(candidate));

						result.addEntry(entry);
					}
				}
			}
		} else {
			Debug.e("GoogleGeoCoder: Bad response code: " + responseCode);
		}// if

		return result;
	}// _processGeoCoderResponse()

	private String _cleanAddress(String address_in) {
		String address_out = address_in;
		// Only addresses longer than 12 characters are trimmed; "Calle Mayor 1, Madrid, Spain"
		// becomes "Calle Mayor 1, Madrid", while null or short input is returned unchanged.
		if (address_out != null && address_out.length() > 12) {
			// Remove well known suffixes
			for (int i = 0; i < SUFFIXES_TO_CLEAR.length; i++) {
				String toremove = SUFFIXES_TO_CLEAR[i];
				if (address_out.endsWith(toremove)) {
					address_out = address_out.substring(0, address_out.length() - toremove.length());
				}
			}
		}
		return address_out;
	}// _cleanAddress() ;

	private boolean isEstablishment(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_ESTABLISHMENT);
	}

	private boolean isBusStation(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_BUS_ST);
	}

	private boolean isSubwayStation(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_SUBWAY_ST);
	}

	private boolean isTrainStation(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_TRAIN_ST);
	}

	private boolean isAirport(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_AIRPORT);
	}

	private boolean isPOI(GResult candidate) {
		return _containsType(candidate.types, RESULT_TYPE_POI);
	}

	/**
	 * A null or empty types array gives false; the loop stops at the first match.
	 */
	private boolean _containsType(String[] candidate, String type) {
		boolean result = false; // default value

		if (candidate != null && candidate.length > 0) {
			for (int i = 0; !result && i < candidate.length; i++) {
				result = type.equals(candidate[i]);
			}
		}

		return result;
	}// _containsType()

	/**
	 * Returns null on any request, status or parse failure, all of which are logged; only the
	 * first origin/destination pair in the response is read.
	 */
	@Override
	public ETAResult calculateETA(double latOrigin, double lngOrigin, double latDest, double lngDest) throws Exception {
		ETAResult result = null; // default value

		// Build the url
		URL url;
		List<NameValuePair> nvpairs = new ArrayList<NameValuePair>(2);
		// Coordinates use Java's default double-to-string, which always writes a dot, for example
		// "40.4168,-3.7038".
		nvpairs.add(new NameValuePair("origins", latOrigin + "," + lngOrigin)); // The
																				// URL
																				// builder
																				// takes
																				// care
																				// of
																				// encoding
		nvpairs.add(new NameValuePair("destinations", latDest + "," + lngDest));
		nvpairs.add(new NameValuePair("sensor", "true"));
		nvpairs.add(new NameValuePair("mode", "driving"));
		nvpairs.add(new NameValuePair("units", "metric"));

		String google_ws_apikey = getGoogleMapsWSAPIKey();
		if (google_ws_apikey != null && google_ws_apikey.length() > 0) {
			nvpairs.add(new NameValuePair(PARAM_KEY, google_ws_apikey));
		}

		url = new URL(ETA_BASE_URL + "?" + URLEncodedUtils.format(nvpairs, "UTF-8"));
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			// Check response code
			int responseCode;
			try {
				responseCode = urlConnection.getResponseCode();
			} catch (Exception e) {
				responseCode = 0;
				Debug.e("GoogleGeoCoder: Error processing eta response", e);
			}

			if (responseCode >= 200 && responseCode < 300) {
				try {
					// The whole body is read as one UTF-8 string before parsing.
					String jsonTxt = StringUtils.readString(new BufferedInputStream(urlConnection.getInputStream(), 1024),
							1024, 1024, "UTF-8");

					result = _parseETAResult(jsonTxt);
				} catch (Throwable e) {
					Debug.e("GoogleGeoCoder: Error parsing JSON response", e);
				}
			} else {
				Debug.e("GoogleGeoCoder: Bad response code: " + responseCode);
			}// if

		} catch (Exception e) {
			Debug.e("GoogleGeoCoder: Error executing request", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}// calculateETA()

	/**
	 * Follows status, then rows[0].elements[0]; missing keys throw JSONException, which the caller
	 * catches and logs. For example
	 * {"status":"OK","rows":[{"elements":[{"status":"OK","distance":{"value":5230},"duration":{"value":840}}]}]}
	 * yields an ETAResult of 840 seconds with distance 5230 metres.
	 */
	private ETAResult _parseETAResult(String jsonTxt) throws JSONException {
		ETAResult result = null;

		JSONObject root = new JSONObject(jsonTxt);
		String status = root.getString("status");

		if ("OK".equals(status)) {
			JSONArray rowsArray = root.getJSONArray("rows");
			if (rowsArray.length() > 0) {
				JSONObject rowData = rowsArray.getJSONObject(0);

				JSONArray elements = (rowData != null ? rowData.getJSONArray("elements") : null);

				if (elements != null) {
					if (elements.length() > 0) {
						JSONObject routeData = elements.getJSONObject(0);

						if (routeData != null) {
							// Status
							String routeDataStatus = routeData.getString("status");
							if ("OK".equals(routeDataStatus)) {
								JSONObject distance = routeData.getJSONObject("distance");
								long distanceMeters = distance.getLong("value");
								JSONObject _duration = routeData.getJSONObject("duration");
								long durationSeconds = _duration.getLong("value");

								result = new ETAResult(durationSeconds);
								result.setDistanceM(distanceMeters);

							} else {
								Debug.e("GoogleGeoCoder: Route data status is not ok: " + routeDataStatus);
							}
						} else {
							Debug.e("GoogleGeoCoder: Route data is non parseable");
						}
					} else {
						Debug.e("GoogleGeoCoder: JSON row contains no route data");
					}
				} else {
					Debug.e("GoogleGeoCoder: Route row data is non parseable");
				}
			} else {
				Debug.e("GoogleGeoCoder: JSON contains no route data");
			}
		} else {
			Debug.e("GoogleGeoCoder: Bad status in Json obj: " + status);
		}

		return result;
	}// _parseETAResult()

	/**
	 * Synchronized so only one thread decodes at a time; the value may still be null if no key is
	 * configured.
	 */
	public synchronized String getGoogleMapsWSAPIKey() {
		if (google_maps_ws_apikey == null) {
			_decodeAPIKeys();
		}
		return google_maps_ws_apikey;
	}// getGoogleMapsWSAPIKey()

	/**
	 * Decodes only when both keys are null, so once the Maps key exists a missing Places key is
	 * returned as null without another decode attempt.
	 */
	public synchronized String getPlacesWSAPIKey() {
		if (google_places_ws_apikey == null && google_maps_ws_apikey == null) {
			_decodeAPIKeys();
		}

		// Results cam eventually be null in the case that the encoded value is empty
		return google_places_ws_apikey;
	}// getPlacesWSAPIKey()

	/**
	 * The Places key is decoded only when the Maps key resource is non-empty, using the same
	 * helper built from the application package name. An exception after the Maps key is set
	 * leaves the Places key null.
	 */
	private void _decodeAPIKeys() {
		String encoded_maps_apikey = service.getString(R.string.custom_googlemapsWS_encoded_apikey);

		if (encoded_maps_apikey != null && encoded_maps_apikey.length() > 0) {
			try {
				Obfuscator ob = Obfuscator.createtAPIKeyObfuscator(service.getApplication().getPackageName());
				this.google_maps_ws_apikey = ob.unobfuscateApiKey(encoded_maps_apikey);

				String encoded_places_apikey = service.getString(R.string.custom_googleplaces_encoded_apikey);
				if (StringUtils.isNoEmpty(encoded_places_apikey)) {
					this.google_places_ws_apikey = ob.unobfuscateApiKey(encoded_places_apikey);
				}
			} catch (Exception e) {
				Debug.e("Error decoding APIKey", e);
			}
		}
	}// _decodeAPIKeys()

	/**
	 * Nothing to release, since every request disconnects its own connection in finally.
	 */
	@Override
	public void close() {
	}// close()

}// class

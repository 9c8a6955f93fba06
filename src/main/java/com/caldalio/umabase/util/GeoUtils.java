package com.caldalio.umabase.util;

import android.location.Location;

public class GeoUtils {

	/**
	 * Distance in metres between two points given in degrees, rounded to the nearest metre.
	 */
	public static int getDistanceM(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return Math.round(results[0]);
	}
}

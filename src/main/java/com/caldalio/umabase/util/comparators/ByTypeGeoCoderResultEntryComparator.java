package com.caldalio.umabase.util.comparators;

import com.caldalio.umabase.geo.GeoCoderResultEntry;

import java.util.Comparator;

/**
 * Ascending entry type; entries of the same type keep their order (the sorts are stable).
 */
public class ByTypeGeoCoderResultEntryComparator implements Comparator<GeoCoderResultEntry> {

	@Override
	public int compare(GeoCoderResultEntry a, GeoCoderResultEntry b) {
		return Integer.compare(a.getType(), b.getType());
	}
}

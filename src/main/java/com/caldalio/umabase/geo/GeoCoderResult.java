/*
 * Collects geocoder matches in insertion order; the list is created on the first addEntry, so
 * getEntries returns null rather than an empty list when nothing was added.
 */
package com.caldalio.umabase.geo;

import java.util.ArrayList;

public class GeoCoderResult {
    private ArrayList<GeoCoderResultEntry> list;

    public GeoCoderResult() {
    }

    public void addEntry(final GeoCoderResultEntry entry) {
        if (list == null) {
            list = new ArrayList<GeoCoderResultEntry>(4);
        }
        list.add(entry);
    }

    public ArrayList<GeoCoderResultEntry> getEntries() {
        return list;
    }
}

// Stand-in for Google Play services Maps (not served by any registry here): a marker on the map that keeps its position and tag.
package com.google.android.gms.maps.model;

public final class Marker {

    private volatile LatLng position;
    private volatile Object tag;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}

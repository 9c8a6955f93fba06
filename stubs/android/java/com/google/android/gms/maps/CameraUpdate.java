// Stand-in for Google Play services Maps (not served by any registry here): a camera change made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final CameraPosition position;
    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this update, from the current one. width and height are the map's visible
     * area in px and pxPerDegreeAtZoom0 its scale at zoom 0. A bounds update on an area too small
     * for its padding (e.g. a map not laid out yet) fits the bounds into one 256 dp tile.
     */
    CameraPosition apply(CameraPosition current, int width, int height, float pxPerDegreeAtZoom0) {
        if (position != null) {
            return position;
        }
        if (target != null) {
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        }
        double spanLat = bounds.northeast.latitude - bounds.southwest.latitude;
        double spanLng = bounds.northeast.longitude - bounds.southwest.longitude;
        if (spanLng < 0) {
            // The box crosses the 180th meridian.
            spanLng += 360;
        }
        double centreLng = bounds.southwest.longitude + spanLng / 2;
        if (centreLng > 180) {
            centreLng -= 360;
        }
        LatLng centre = new LatLng(bounds.southwest.latitude + spanLat / 2, centreLng);

        double w = width - 2 * padding;
        double h = height - 2 * padding;
        if (w <= 0 || h <= 0) {
            w = h = 360 * pxPerDegreeAtZoom0;
        }
        double zoom = Math.min(log2(w / (spanLng * pxPerDegreeAtZoom0)), log2(h / (spanLat * pxPerDegreeAtZoom0)));
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return new CameraPosition(centre, (float) zoom, 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}

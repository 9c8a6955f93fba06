// Stand-in for Google Play services Maps (not served by any registry here): maps a LatLng to a pixel of the MapView for the camera it was taken with.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A flat (equirectangular) projection: the camera target sits at the centre of the padded area,
 * and a degree is pxPerDegreeAtZoom0 * 2^zoom px on both axes. Tilt and bearing are ignored.
 */
public final class Projection {

    private final CameraPosition camera;
    private final float centreX, centreY;
    private final double pxPerDegree;

    Projection(CameraPosition camera, float centreX, float centreY, float pxPerDegreeAtZoom0) {
        this.camera = camera;
        this.centreX = centreX;
        this.centreY = centreY;
        this.pxPerDegree = pxPerDegreeAtZoom0 * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dLng = location.longitude - camera.target.longitude;
        if (dLng > 180) {
            dLng -= 360;
        } else if (dLng < -180) {
            dLng += 360;
        }
        double dLat = location.latitude - camera.target.latitude;
        return new Point((int) Math.round(centreX + dLng * pxPerDegree), (int) Math.round(centreY - dLat * pxPerDegree));
    }
}

// Stand-in for Google Play services Maps (not served by any registry here): the map of a MapView, which keeps its camera, markers, style and my-location fix but draws none of them.
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera updates take effect at once (animateCamera does not animate); the camera listeners are
 * called on the calling thread right after. The location source is active while my-location is
 * enabled and a source is set.
 */
public final class GoogleMap {

    /** Called after each camera change (the older API, which the project still uses). */
    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraMoveListener onCameraMoveListener;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private MapStyleOptions mapStyle;

    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private volatile SourceListener sourceListener;
    private volatile Location myLocation;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera,
                mapView.getWidth() - paddingLeft - paddingRight,
                mapView.getHeight() - paddingTop - paddingBottom,
                _pxPerDegreeAtZoom0());
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        synchronized (markers) {
            markers.add(marker);
        }
        return marker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** Keeps the style; there is nothing to render it with. */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public Projection getProjection() {
        float centreX = paddingLeft + (mapView.getWidth() - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (mapView.getHeight() - paddingTop - paddingBottom) / 2f;
        return new Projection(camera, centreX, centreY, _pxPerDegreeAtZoom0());
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled) {
            myLocationEnabled = enabled;
            if (enabled) {
                _activateSource();
            } else {
                _deactivateSource();
            }
        }
    }

    public void setLocationSource(LocationSource source) {
        _deactivateSource();
        locationSource = source;
        if (myLocationEnabled) {
            _activateSource();
        }
    }

    /** The last fix the active location source pushed, or null while my-location is disabled. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void _activateSource() {
        if (locationSource != null) {
            sourceListener = new SourceListener();
            locationSource.activate(sourceListener);
        }
    }

    private void _deactivateSource() {
        if (sourceListener != null) {
            sourceListener = null;
            locationSource.deactivate();
        }
    }

    /** One tile of 256 dp covers 360 degrees at zoom 0. */
    private float _pxPerDegreeAtZoom0() {
        return 256 * mapView.getResources().getDisplayMetrics().density / 360f;
    }

    /** The listener handed to one activation; fixes pushed after its deactivation are dropped. */
    private class SourceListener implements LocationSource.OnLocationChangedListener {

        @Override
        public void onLocationChanged(Location location) {
            if (sourceListener == this) {
                myLocation = location;
            }
        }
    }
}

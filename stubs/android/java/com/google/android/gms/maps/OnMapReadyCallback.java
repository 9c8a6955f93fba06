// Stand-in for Google Play services Maps (not served by any registry here): told when MapView.getMapAsync has a map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

// Stand-in for Google Play services Maps (not served by any registry here): the map view, a plain FrameLayout with a map-coloured background and no renderer.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The lifecycle calls have nothing to load or draw; after onDestroy no map is handed out any more.
 */
public class MapView extends FrameLayout {

    private GoogleMap map;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFE8E8E8);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8E8E8);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    /** Hands this view's map to the callback on the main thread, after the current task. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}

// Stand-in for Google Play services Maps (not served by any registry here): a source of my-location fixes, activated by the map with a listener it pushes fixes into.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}

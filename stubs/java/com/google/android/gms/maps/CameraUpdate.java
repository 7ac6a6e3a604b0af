// Stand-in for the Play services class CameraUpdate (Play services are not served by any registry).
// Here it only carries a new camera target and/or zoom (null when unchanged) for GoogleMap to keep.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

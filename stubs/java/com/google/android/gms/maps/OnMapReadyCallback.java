// Stand-in for the Play services interface OnMapReadyCallback (Play services are not served by any registry).
// Here SupportMapFragment.getMapAsync calls it with the fragment's stand-in GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Play services class GoogleMap (Play services are not served by any registry).
// The map is a renderer and is not rebuilt: here GoogleMap draws nothing; it keeps the markers it is
// given (getMarkers), the last camera target and zoom, and the info-window listener, which a test can
// fire with clickInfoWindow(Marker).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnInfoWindowClickListener infoWindowClickListener;
    private boolean myLocationEnabled;
    private LatLng cameraTarget;
    private float cameraZoom;

    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only records the flag; Play services throws SecurityException here unless a location
        // permission is granted.
        myLocationEnabled = enabled;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    /** No animation: the same as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void clear() {
        markers.clear();
    }

    // ---- for tests: what a real map would show ----

    /** The markers currently on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Acts as if the user tapped the info window of the given marker. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** The last camera target set, or null. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /** The last zoom set (0 until one is set). */
    public float getCameraZoom() {
        return cameraZoom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }
}

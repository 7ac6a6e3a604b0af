// Stand-in for the Play services class Marker (Play services are not served by any registry).
// Here it is a marker in the stand-in GoogleMap's list: it knows its position and remove() takes it out
// of that list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final List<Marker> map;

    /** Made by GoogleMap.addMarker; map is the list of markers it is shown in. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        map.remove(this);
    }
}

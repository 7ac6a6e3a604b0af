// Stand-in for the Play services class BitmapDescriptor (Play services are not served by any registry).
// Here it only describes a marker icon (nothing is drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}

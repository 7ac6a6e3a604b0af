// Stand-in for the Play services class BitmapDescriptorFactory (Play services are not served by any
// registry). Here it makes descriptive BitmapDescriptors; no bitmap is loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker(" + hue + ")");
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("fromResource(0x" + Integer.toHexString(resourceId) + ")");
    }
}

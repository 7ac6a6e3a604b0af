// Stand-in for the Play services interface LocationListener (Play services are not served by any registry).
// Here it receives the fixes that the fused-provider stand-in forwards from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

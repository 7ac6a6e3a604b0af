// Stand-in for the Play services interface FusedLocationProviderApi (Play services are not served by any
// registry). Here it is implemented in LocationServices on top of Android's own LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}

// Stand-in for the Play services class LocationServices (Play services are not served by any registry).
// Here FusedLocationApi hands on to Android's own LocationManager, reached through the client's Context:
// requestLocationUpdates registers an android.location.LocationListener for GPS_PROVIDER and
// NETWORK_PROVIDER where enabled (callbacks on the main Looper), forwards its fixes to the gms listener and
// first delivers the newest last known location if there is one; removeLocationUpdates unregisters it.
// A missing location permission (SecurityException) is logged and the provider skipped.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class LocationServices {

    public static final Api<Void> API = new Api<Void>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new Fused();

    private static final String TAG = "LocationServices";
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationServices() {
    }

    private static final class Fused implements FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> registered =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            // This works before connect(), unlike Play services, which throws
            // IllegalStateException while the client is not connected.
            LocationManager manager = manager(client);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            registered.put(listener, forwarder);

            Location last = null;
            for (String provider : PROVIDERS) {
                try {
                    // Priority and fastestInterval are ignored. A provider that is disabled now is
                    // not registered later if it is enabled.
                    if (manager.isProviderEnabled(provider)) {
                        manager.requestLocationUpdates(provider, request.interval, 0f, forwarder,
                                Looper.getMainLooper());
                    }
                    Location known = manager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                } catch (SecurityException e) {
                    Log.w(TAG, "no location permission for " + provider, e);
                }
            }
            if (last != null) {
                listener.onLocationChanged(last);
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = registered.remove(listener);
            if (forwarder != null) {
                manager(client).removeUpdates(forwarder);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}

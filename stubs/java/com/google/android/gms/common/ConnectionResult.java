// Stand-in for the Play services class ConnectionResult (Play services are not served by any registry).
// Here it is only the parameter type of OnConnectionFailedListener; the stand-in connection never fails.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}

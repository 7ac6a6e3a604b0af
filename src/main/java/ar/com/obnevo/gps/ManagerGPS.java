/*
 * Reports whether device location is switched on. init must run first with a Context to obtain the
 * LocationManager; before that the field is null and isLocationEnabled throws
 * NullPointerException.
 */
package ar.com.obnevo.gps;

import android.content.Context;
import android.location.LocationManager;

public class ManagerGPS {

	private LocationManager locationManager;

	public void init(Context ctx) {
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Either GPS or network positioning is enough. */
	public boolean isLocationEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}

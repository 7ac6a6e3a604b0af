package ar.com.obnevo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class MyConnection {

	/** true when the device has a connected network. */
	public static boolean verificaConexion(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is active, hence the check before isConnected().
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * A POST of a URL built with its parameters ("...ashx?a=1&b=2"): the parameters, then campos (if any), travel in
	 * the form body, not in the URL that servers and proxies log.
	 */
	public static Request.Builder post(String url, String campos) {
		// url must contain '?', otherwise q is -1 and substring(0, -1) throws. For example,
		// "x.ashx?a=1&b=2" with campos "c=3" posts to "x.ashx" with body "a=1&b=2&c=3". Values
		// must already be URL-encoded.
		int q = url.indexOf('?');
		return new Request.Builder().url(url.substring(0, q)).post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
				url.substring(q + 1) + (campos != null ? "&" + campos : "")));
	}
}

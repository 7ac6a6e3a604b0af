package ar.com.obnevo.manager;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a usage event (user, action, screen, remark) to the backend's usage log.
 */
public class ManagerBitacoraServer {

	/** params: "&Usuario=..&Accion=..&Pantalla=..&Observacion=..". Returns at once; the reply is only logged. */
	public void sendAcciones(String params) {
		// params is appended unchanged, so it must start with "&" and its values must already be
		// URL-encoded.
		String url = "https://www.servicios.example/Controladores/Bitacora.ashx?" + params;
		Request request = new Request.Builder().url(url).build();
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Failures are only logged: there is no retry and the caller is not told.
				Log.e("OBNEVO", "bitacora: " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Closing the response releases its connection; the body is never read.
				response.close();
			}
		});
	}
}

/*
 * Sends a device id, a user id and the static push key from SessionManager to a web service as
 * query parameters of an asynchronous GET. enviarClavePush packs the two ids into an array and
 * starts SetKeyAndroid, whose doInBackground only enqueues the OkHttp call. The response is only
 * logged, and failures are ignored.
 */
package ar.com.obnevo.manager;

import android.os.AsyncTask;
import android.util.Log;

import ar.com.obnevo.SessionManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ManagerPush {

	public void enviarClavePush(String androidId, String idUsuario) {
		// Order matters: doInBackground reads index 0 as AndroidId and index 1 as Usuario.
		String[] clave = new String[] { androidId, idUsuario };

		new SetKeyAndroid().execute(clave);

	}

	class SetKeyAndroid extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... arg0) {
			if (arg0.length > 0) {
				String url = "https://www.servicios-tecnicos.example/Controladores/Cuentas/ActualizarClavePush.ashx" + "?Usuario=" + arg0[1] + "&AndroidId="
					+ arg0[0] + "&ClavePush=" + SessionManager.push_key_tecn;

				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(url).build();
				client.newCall(request).enqueue(new Callback() {

					@Override
					public void onFailure(Call call, IOException error) { }

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						Log.e("OBNEVO", response.toString());
					}

				});

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... valor) {
			super.onProgressUpdate(valor);
		}

		protected void onPostExecute() {

		}

	}

}

/*
 * Fetches notifications for an id from a web service, stores them in the local notification table
 * and can refresh a list adapter. obtenerListaDeNotificaciones builds the request URL and starts
 * SearchNotificacionTask. That task enqueues an OkHttp GET, parses the XML body into the static
 * lista and then calls publishProgress. Its onProgressUpdate replaces the table's rows through the
 * ManagerNotificaciones singleton and reloads the adapter from the table.
 * SearchNotificacionJsonTask reads a JSON form of the same data into lista. The static lista is
 * shared by every instance and both tasks, while adapter belongs to the instance and must be set
 * before the task runs.
 */
package ar.com.obnevo.manager;

import android.os.AsyncTask;
import android.util.Log;

import ar.com.obnevo.adapter.NotificacionAdapter;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.xml.XMLNotificacion;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ManagerNotificacionesServer {

	/**
	 * Shared by all instances; the XML task replaces it wholesale, while the JSON task appends to
	 * it.
	 */
	private static List<Notificacion> lista;
	private NotificacionAdapter adapter;

	/** As obtenerListaDeNotificaciones, then shows the stored notifications in adapter. */
	public void obtenerListaDeNotificaciones(String id, NotificacionAdapter adapter) {
		// Stored before the request starts because onProgressUpdate reads it later to show the
		// saved rows.
		this.adapter = adapter;
		obtenerListaDeNotificaciones(id);
	}

	public void obtenerListaDeNotificaciones(String id) {
		// The id is concatenated as given, without URL encoding.
		String query = "https://www.servicios-tecnicos.example/Controladores/Notificaciones/NotificacionesLeerLista.ashx" + "?Id_Notificacion=" + id;
		// execute returns at once; doInBackground only enqueues the call, so results arrive later
		// on an OkHttp callback thread.
		new SearchNotificacionTask().execute(query);

	}

	/**
	 * Expects a JSON object whose integer success must be 1 and whose optional notificacion array
	 * holds objects with titulo, subtitulo, descripcion, link and notifcategoria_id; each object
	 * becomes one Notificacion added to lista.
	 */
	class SearchNotificacionJsonTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			final String url = arg0[0];

			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();

			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException error) {
					Log.d("LOG_TAG", "ERROR " + error.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						String json = response.body().string();
						if (json != null) {
							try {
								JSONObject jsonRespuesta = new JSONObject(json);
								// A missing or non-integer success throws JSONException, which the
								// catch below handles, so nothing is published.
								int suc1 = jsonRespuesta.getInt("success");
								if (suc1 == 1) {
									if (!jsonRespuesta.isNull("notificacion")) {
										JSONArray unjson1 = jsonRespuesta.getJSONArray("notificacion");
										if (unjson1 != null && unjson1.length() > 0) {
											for (int i = 0; i < unjson1.length(); i++) {
												Notificacion unaNotificacion = new Notificacion();
												JSONObject notificacion = unjson1.getJSONObject(i);
												if (!notificacion.isNull("titulo")) {
													unaNotificacion.setTitulo(notificacion.getString("titulo"));
												}
												if (!notificacion.isNull("subtitulo")) {
													unaNotificacion.setSubtitulo(notificacion.getString("subtitulo"));
												}
												if (!notificacion.isNull("descripcion")) {
													unaNotificacion.setDescripcion(notificacion.getString("descripcion"));
												}
												if (!notificacion.isNull("link")) { unaNotificacion.setLink(notificacion
														.getString("link")); }
												// A null or absent category becomes -1; e.g.
												// {"titulo":"A"} yields titulo A, the other text
												// fields unset and category -1.
												if (!notificacion.isNull("notifcategoria_id")) {
													unaNotificacion
															.setNotifcategoria_id(notificacion.getInt("notifcategoria_id"));
												}
												else {
													unaNotificacion.setNotifcategoria_id(-1);
												}
												lista.add(unaNotificacion);
											}
										}
									}
									// Reached whenever success is 1, even when the array is null
									// or empty.
									publishProgress("");
								}
							}
							catch (JSONException e) {
								Log.d("LOG_TAG", "No OK " + response.body().toString());
							}
						}
					}
					else {
						Log.d("LOG_TAG", "No OK " + response.body().toString());
					}

				}

			});

			// Returns before the response arrives, since enqueue is asynchronous.
			return null;
		}

		@Override
		protected void onProgressUpdate(String... valor) {
			super.onProgressUpdate(valor);
			int count = lista.size();
		}

		protected void onPostExecute() {

		}

	}

	class SearchNotificacionTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			final String url = arg0[0];

			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();

			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException error) {
					Log.d("LOG_TAG", "ERROR " + error.getMessage());
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (response.isSuccessful()) {
						Log.v("OBNEVO", "Was successful!");
						XMLNotificacion xmlNotificacion = new XMLNotificacion();

						try {
							// Replaces lista with whatever the parser returns for the whole body
							// stream.
							lista = (List<Notificacion>) xmlNotificacion.parse(response.body().byteStream());
							publishProgress("");
						}
						catch (XmlPullParserException e) {
							Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
						}
					}
					else {
						Log.d("LOG_TAG", "No OK " + response.body().toString());
					}
					// Runs on both the success and failure paths, releasing the response and its
					// connection.
					response.close();

				}

			});

			return null;
		}

		@Override
		protected void onProgressUpdate(String... valor) {
			super.onProgressUpdate(valor);
			// An empty result leaves the stored table untouched.
			if (lista.size() > 0) {
				// La lista del servidor reemplaza a la guardada; cada una se inserta como fila nueva
				ManagerNotificaciones.getInstance().clearTablaNotif();
				for (int i = 0; i < lista.size(); i++) {
					lista.get(i).setId(0);
					ManagerNotificaciones.getInstance().guardarNotifDB(lista.get(i));
				}
				// adapter stays null when the single-argument overload was used, so only the table
				// is updated.
				if (adapter != null) {
					// Filled from a fresh table read rather than from lista, so the adapter shows
					// what was actually saved.
					adapter.setElementosList(ManagerNotificaciones.getInstance().getListNotificaciones());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

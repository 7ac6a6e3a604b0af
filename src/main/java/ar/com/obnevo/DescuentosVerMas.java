/*
 * Shows the details of a single discount, either taken whole from the launching intent or fetched
 * by account id from an XML web service, and lets a signed-in client or technician request the
 * coupon. The `tipo` field, set from the "LOGIN" extra, chooses the fetch query and which session
 * account redeems. A fetched result is stored in `desc`, and `onProgressUpdate` hands it back to
 * the UI thread. `onCargarAlertas` loads the photo with Picasso first and then fills the text
 * views through `completarDatosPantalla`, which closes the shared progress dialog. The download
 * row starts a redeem task whose reply is shown with `message`.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.obnevo.entity.Descuento;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLDescuentos;

import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class DescuentosVerMas extends Activity {

	/**
	 * Connectivity notice; when it is shown, nothing else on the screen is bound or loaded.
	 */
	private View view_conexion;
	private boolean permitido = false;

	private Tracker mTracker;

	private ProgressDialog progressDialog = null;

	private Descuento desc;
	private TextView txv_porcentaje;
	private TextView txv_empresa;
	private TextView txv_domiempresa;
	private TextView txv_web;
	private TextView txv_codigo;
	private TextView txv_cantcupones;
	private ImageView img;
	private TextView txv_sugerencia;
	private TextView txv_reembolso;
	private TextView txv_valido;
	private TextView txv_detallelegales;

	/**
	 * Stays -1 unless a "LOGIN" extra is present. It is used as the Tipo query value when
	 * fetching, and `descargarCupon` checks it to pick which session redeems; -1 matches neither
	 * account type, so redeeming only shows the not-logged-in message.
	 */
	private int tipo = -1;

	// Keeps strong references so Picasso targets are not garbage collected
	final List<Target> targets = new ArrayList<Target>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.item_descuento);
		setTitle(getResources().getString(R.string.titulo_descuentos));

		view_conexion = this.findViewById(R.id.include_conexion);

		// Without a connection the method stops after showing the notice, so the views are never
		// looked up and no fetch starts.
		if (!MyConnection.verificaConexion(getApplicationContext())) {

			view_conexion.setVisibility(View.VISIBLE);
		} else {
			mTracker = ((ObnevoApplication) getApplication()).getDefaultTracker();

			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("LOGIN")) {
					// Only the client constant counts as a client; any other "LOGIN" value is
					// treated as a technician. Both branches log action 3 with the session user's
					// id, or "0" when nobody is signed in; only the screen label differs.
					if ((int) getIntent().getExtras().get("LOGIN") == Usuario.TIPO_CUENTA_CLIENTE) {
						tipo = Usuario.TIPO_CUENTA_CLIENTE;
						mTracker.setScreenName("VER_DESCUENTO");
						new ManagerBitacoraServer()
								.sendAcciones("&Usuario=" + ((SessionManager.getUser() != null) ? SessionManager.getUser().getIdUsuSistema() : "0") + "&Accion=" + "3" + "&Pantalla=" + "VER_DESCUENTO" + "&Observacion=");
					} else {
						tipo = Usuario.TIPO_CUENTA_TECNICO;
						mTracker.setScreenName("VER_DESCUENTO");
						new ManagerBitacoraServer()
								.sendAcciones("&Usuario=" + ((SessionManager.getTecnico() != null) ? SessionManager.getTecnico().getIdUsuSistema() : "0") + "&Accion=" + "3" + "&Pantalla=" + "109" + "&Observacion=");
					}
				}
			}

			txv_porcentaje = (TextView) findViewById(R.id.txv_porcentaje);
			txv_empresa = (TextView) findViewById(R.id.txv_empresa);
			txv_domiempresa = (TextView) findViewById(R.id.txv_domiempresa);
			txv_web = (TextView) findViewById(R.id.txv_web);
			txv_codigo = (TextView) findViewById(R.id.txv_codigo);
			txv_cantcupones = (TextView) findViewById(R.id.txv_cantcupones);
			img = (ImageView) findViewById(R.id.img_comercio);
			txv_sugerencia = (TextView) findViewById(R.id.txv_sugerencia);
			txv_reembolso = (TextView) findViewById(R.id.txv_reembolso);
			txv_valido = (TextView) findViewById(R.id.txv_valido);
			txv_detallelegales = (TextView) findViewById(R.id.txv_detallelegales);

			desc = null;

			// There are two sources. A ready "descuento" object is rendered at once. A
			// "DESCUENTO_TECNICO_ID" string instead opens the loader and fetches by account, and
			// the loader is closed at the end of `completarDatosPantalla` or on any failure path.
			if (getIntent().getExtras().containsKey("descuento")) {
				desc = (Descuento) getIntent().getExtras().get("descuento");
				onCargarAlertas(desc);
			} else if (getIntent().getExtras().containsKey("DESCUENTO_TECNICO_ID")) {
				showLoader();
				String id = (String) getIntent().getExtras().get("DESCUENTO_TECNICO_ID");
				SearchDescuentosTask task = new SearchDescuentosTask();
				task.execute("&cuenta=" + id);
			}
		}

	}

	/**
	 * Creates the folder on external storage if it is missing, writes the bitmap as a quality-100
	 * JPEG, and then registers the file with the MediaStore gallery. Any exception, including one
	 * from creating the stream, ends in the error toast.
	 */
	private void createDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {

		if (!new File(Environment.getExternalStorageDirectory() + "/obnevo").exists()) {
			new File(Environment.getExternalStorageDirectory() + "/obnevo/").mkdirs();
		}

		File direct = new File(Environment.getExternalStorageDirectory() + "/obnevo/");

		// The name comes from the current time in milliseconds, so the delete only matters when
		// two saves land in the same millisecond.
		File file = new File(direct, "Descuento" + System.currentTimeMillis() + ".jpg");
		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(file);

			imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);

			out.flush();
			out.close();

			MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
			Toast.makeText(getApplicationContext(), "Descuento Guardado", Toast.LENGTH_LONG).show();

		} catch (Exception e) {

			Toast.makeText(getApplicationContext(), "Error al guardar el descuento", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}

	}

	/**
	 * The dialog is built inside `runOnUiThread`, so this can be called from a background thread.
	 * Accept saves the bitmap, while Cancel closes the whole activity, not just the dialog.
	 */
	private void downloadDescuento(final Bitmap image, final String mensaje) {
		DescuentosVerMas.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(DescuentosVerMas.this, R.style.MyAlertDialogStyle);

				builder.setTitle(getResources().getString(R.string.msg_descargardesc)).setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						createDirectoryAndSaveFile(image, "descuento_1222");
					}
				});

				builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						DescuentosVerMas.this.finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

	}

	/**
	 * `doInBackground` only builds the URL and enqueues an OkHttp call, then returns null straight
	 * away. The response is handled on OkHttp's own thread, which publishes "descuentos" to get
	 * back onto the UI thread for rendering.
	 */
	class SearchDescuentosTask extends AsyncTask<String, String, String> {

		public SearchDescuentosTask() {

		}

		@Override
		protected String doInBackground(String... param) {

			// The caller's parameter is appended after the fixed query. For example, "&cuenta=15"
			// produces "...&version=3&cuenta=15".
			String url = "https://www.app-servicios.example/Controladores/Descuentos/LeerLista.ashx?Tipo=" + tipo + "&provincia=&version=3" + param[0];

			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException error) {
					Log.d("OBNEVO", "ERROR " + error.getMessage());
					cancelLoader();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {

					try {

						if (response.isSuccessful()) {
							// this is a background thread, so we just log
							// that the web service responded
							Log.v("OBNEVO", "Was successful!");
							XMLDescuentos descuentosParser = new XMLDescuentos();
							try {

								// Only the first parsed discount is kept, in the activity's `desc`
								// field. A null or empty list leaves `desc` null from `onCreate`,
								// so `onProgressUpdate` then just closes the loader.
								List<Descuento> listDescuentos = (List<Descuento>) descuentosParser.parse(response.body().byteStream());
								if (listDescuentos != null) {
									if (listDescuentos.size() > 0) {

										desc = listDescuentos.get(0);
									}
								}

								SearchDescuentosTask.this.publishProgress("descuentos");

							} catch (XmlPullParserException e) {
								// log the parse error and close the loader
								Log.e("OBNEVO", "Exception caught: ", e);
								cancelLoader();
							}
						} else {
							// a successful response was not received from the
							// web service - view the log
							Log.v("OBNEVO", "(onResponse) Was not successful");
							cancelLoader();
						}

					} catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
						cancelLoader();
					}

					// Runs after every response, whichever branch above was taken.
					Log.d("OBNEVO", "RESPONSE " + response.hashCode());

				}
			});

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// Runs on the UI thread: it renders the fetched discount, or only closes the loader
			// when nothing was found.
			if (values[0].equalsIgnoreCase("descuentos")) {
				if (desc != null) {
					onCargarAlertas(desc);
				} else {
					cancelLoader();
				}
			}

		}

		protected void onPostExecute() {
		}
	}

	/**
	 * When there is a photo, the screen text is filled only after Picasso reports either success
	 * or failure, so the data appears whatever happens to the image. Without a photo, the text is
	 * filled at once.
	 */
	final private void onCargarAlertas(final Descuento desc) {

		String url = "";

		if (desc.getFoto() != null) {
			url = desc.getFoto();
			if (url.toLowerCase().contains("app-servicios.example")) {
				if (url != null && (url != null && !url.equalsIgnoreCase("")) && !url.toLowerCase().contains("https://")) {
					url = "https://" + url;
				} else {
					url = desc.getFoto();
				}
			}

			Target target = new Target() {

				@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

					Log.i("Targets", "Loaded: ");

					if (bitmap != null) {
						// The loaded bitmap becomes the view's background drawable rather than its
						// image content.
						img.setBackground(new BitmapDrawable(getResources(), bitmap));
						img.invalidate();

					}
					completarDatosPantalla(desc);
				}

				@Override
				public void onBitmapFailed(Drawable error) {
					completarDatosPantalla(desc);
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {

					Log.i("Targets", "Preparing: ");

				}
			};

			targets.add(target);
			Picasso.with(this).load(url).into(target);

		} else {
			completarDatosPantalla(desc);
		}
	}

	/**
	 * Each text field is set when its value is non-blank after trimming; otherwise its view is
	 * hidden. The method closes the loader at the end in both fetch paths.
	 */
	private void completarDatosPantalla(final Descuento desc) {

		if (desc.getComercioNombre() != null && !desc.getComercioNombre().trim().equalsIgnoreCase("")) {
			txv_empresa.setText(desc.getComercioNombre());
		} else {
			txv_empresa.setVisibility(View.GONE);
		}

		if (desc.getCodigo() != null && !desc.getCodigo().trim().equalsIgnoreCase("")) {
			txv_codigo.setText("Código: " + desc.getCodigo());
		} else {
			txv_codigo.setVisibility(View.GONE);
		}

		if (desc.getCantidadCupones() != null && !desc.getCantidadCupones().trim().equalsIgnoreCase("")) {
			txv_cantcupones.setText("Cantidad de cupones disponibles: " + desc.getCantidadCupones());
		} else {
			txv_cantcupones.setVisibility(View.GONE);
		}

		// Visibility here depends on the shop name, not the address. A null or "0" street number
		// is dropped, so "Mitre", "0", "Centro" gives "Mitre  Centro" with two spaces.
		if (desc.getComercioNombre() != null && !desc.getComercioNombre().trim().equalsIgnoreCase("")) {
			txv_domiempresa.setText(desc.getDireccion() + " " + ((desc.getDireccionNumero() != null && !desc.getDireccionNumero().equalsIgnoreCase("0")) ? desc.getDireccionNumero() : "") + " "
					+ desc.getLocalidadNombre());
		} else {
			txv_domiempresa.setVisibility(View.GONE);
		}

		// There is no else branch, so a blank web value leaves the view with the text from the
		// layout.
		if (desc.getWeb() != null && !desc.getWeb().trim().equalsIgnoreCase("")) {
			txv_web.setText(desc.getWeb());
		}

		if (desc.getDescuento() != null && !desc.getDescuento().trim().equalsIgnoreCase("")) {
			txv_porcentaje.setText(desc.getDescuento());
		} else {
			txv_porcentaje.setVisibility(View.GONE);
		}

		if (desc.getSugerencia() != null && !desc.getSugerencia().trim().equalsIgnoreCase("")) {
			txv_sugerencia.setText(desc.getSugerencia());
		} else {
			txv_sugerencia.setVisibility(View.GONE);
		}

		// A positive cap is appended after whatever text the view already holds. If it held "$"
		// and the cap is 500, the result is "Reembolso máximo: $ 500".
		if (desc.getTopeReintegro() > 0) {
			txv_reembolso.setText("Reembolso máximo: " + txv_reembolso.getText() + " " + desc.getTopeReintegro());
		} else {
			txv_reembolso.setText("Reembolso máximo: sin tope.");
		}

		if (desc.getFechaHasta() != null && !desc.getFechaHasta().trim().equalsIgnoreCase("")) {
			txv_valido.setText("Válido hasta: " + desc.getFechaHasta());
		} else {
			txv_valido.setVisibility(View.GONE);
		}

		if (desc.getLegal() != null && !desc.getLegal().trim().equalsIgnoreCase("")) {
			txv_detallelegales.setText(desc.getLegal());
		} else {
			// Hides the whole legal-details container, not just its text view.
			findViewById(R.id.ll_legales).setVisibility(View.GONE);
		}

		// Only the value 4 shows the profile button. The discount's system user id is stored in
		// the view tag so the click handler can pass it on.
		if (desc.getIstecnico() == 4) {

			((LinearLayout) findViewById(R.id.btn_verperfil)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.btn_verperfil)).setTag(desc.getIdUsuSistema());
			((LinearLayout) findViewById(R.id.btn_verperfil)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openVerPerfil(v.getTag());

				}
			});

		} else {
			((LinearLayout) findViewById(R.id.btn_verperfil)).setVisibility(View.GONE);
		}

		((LinearLayout) findViewById(R.id.ll_descarga)).setTag(desc.getNumeroSist());
		((LinearLayout) findViewById(R.id.ll_descarga)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tag holds the discount's system number, set just above, and it identifies
				// the coupon to redeem.
				descargarCupon(v.getTag());

			}
		});

		// When the discount came in the intent no loader was opened, so this call has no effect in
		// that case.
		cancelLoader();
	}

	private void openVerPerfil(Object tag) {

		// Opens the technician screen for the tagged id, marked as coming from a discount, with
		// request code 10.
		Intent intent = new Intent(DescuentosVerMas.this, TecnicoAcivity.class);
		intent.putExtra("INTENT_NEXT_DESCUENTO", 1);
		intent.putExtra("id", tag.toString());
		startActivityForResult(intent, 10);
	}

	private void descargarCupon(final Object tag) {
		// A client with a session redeems the coupon, and a client without one is sent to login
		// with the discount marker. A technician needs a technician session. Any other case,
		// including `tipo` -1, only shows a message.
		if (tipo == Usuario.TIPO_CUENTA_CLIENTE) {
			if (SessionManager.getUser() != null) {

				DescargarDescuentosTask download = new DescargarDescuentosTask();
				download.execute(tag.toString());

			} else {
				Intent intent = new Intent(DescuentosVerMas.this, LoginAcivity.class);
				intent.putExtra("INTENT_NEXT_DESCUENTO", 1);
				intent.putExtra("LOGIN", "LOGIN_USER");
				startActivity(intent);
			}
		} else if (tipo == Usuario.TIPO_CUENTA_TECNICO && SessionManager.getTecnico() != null) {

			DescargarDescuentosTask download = new DescargarDescuentosTask();
			download.execute(tag.toString());

		} else {
			message(getResources().getString(R.string.msg_nologindescargardescuento));
		}

	}

	/**
	 * Follows the same enqueue pattern as the search task. The reply is parsed as a discount list,
	 * and the first element's estado decides between a success message and an error message.
	 */
	class DescargarDescuentosTask extends AsyncTask<String, String, String> {

		public DescargarDescuentosTask() {

		}

		@Override
		protected String doInBackground(String... param) {

			// The session account is chosen by `tipo`; `descargarCupon` has already checked that
			// the chosen session is not null before starting this task.
			String url = (tipo == Usuario.TIPO_CUENTA_CLIENTE) ? "https://www.app-servicios.example/Controladores/Descuentos/Canjear.ashx?usuario=" + SessionManager.getUser().getIdUsuSistema() + "&descuento=" + param[0] : "https://www.app-servicios.example/Controladores/Descuentos/Canjear.ashx?usuario="
					+ SessionManager.getTecnico().getIdUsuSistema() + "&descuento=" + param[0];

			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(url).build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException error) {
					Log.d("OBNEVO", "ERROR " + error.getMessage());
					cancelLoader();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {

					try {

						if (response.isSuccessful()) {
							// this is a background thread, so we just log
							// that the web service responded
							Log.v("OBNEVO", "Was successful!");
							XMLDescuentos descuentosParser = new XMLDescuentos();
							try {

								List<Descuento> listDescuentos = (List<Descuento>) descuentosParser.parse(response.body().byteStream());

								// An empty list or a null first element counts as failure, the
								// same as a non-"OK" estado. The comparison ignores case.
								if (listDescuentos.size() > 0 && listDescuentos.get(0) != null) {
									if ("OK".equalsIgnoreCase(listDescuentos.get(0).getEstado())) {
										DescargarDescuentosTask.this.publishProgress("rtadescuentos");
									} else {
										DescargarDescuentosTask.this.publishProgress("errordescuentos");
									}
								} else {
									DescargarDescuentosTask.this.publishProgress("errordescuentos");
								}

							} catch (XmlPullParserException e) {
								// log the parse error and close the loader
								Log.e("OBNEVO", "Exception caught: ", e);
								cancelLoader();
							}
						} else {
							// a successful response was not received from the
							// web service - view the log
							Log.v("OBNEVO", "(onResponse) Was not successful");
							cancelLoader();
						}

					} catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
						cancelLoader();
					}

					Log.d("OBNEVO", "RESPONSE " + response.hashCode());

				}
			});

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			// The two checks are independent; any other progress value shows nothing.
			if (values[0].equalsIgnoreCase("rtadescuentos")) {
				message("El cupón ha sido enviado a su cuenta de mail, para que pueda descargarlo y canjearlo en el comercio.");
			}
			if (values[0].equalsIgnoreCase("errordescuentos")) {
				message("El cupon no se ha envio. Intente mas tarde.");
			}

		}

		protected void onPostExecute() {
		}
	}

	private void showLoader() {
		// The dialog has no title or message and uses a custom layout instead. It is kept in the
		// field so that `cancelLoader` can reach it from any path.
		progressDialog = ProgressDialog.show(this, null, null);
		progressDialog.setContentView(R.layout.progress_dialog);
	}

	private void cancelLoader() {
		// Does nothing when no loader was ever shown. The field is not cleared afterwards, so
		// later calls act on the same dialog again.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	private void message(String message) {
		// Shows an informational alert whose accept button only dismisses it. Callers here run on
		// the UI thread, from `onProgressUpdate` or a click handler.
		AlertDialog.Builder builder = new AlertDialog.Builder(DescuentosVerMas.this, R.style.MyAlertDialogStyle);

		builder.setTitle(getResources().getString(R.string.importante)).setMessage(message).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

}

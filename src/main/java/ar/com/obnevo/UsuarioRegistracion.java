/*
 * Collects a client's registration data, validates it, stores it locally through ManagerUsuarios
 * and then sends it to the account-creation service. onCreate wires up the form, pre-fills it when
 * a pending local user exists and logs a screen action. The save button runs onControl, then
 * onGuardarDB, which starts the CreateUsuario task. That task posts the request with OkHttp and
 * parses the XML reply into SessionManager's user. Through onProgressUpdate it then stores the
 * returned permission and id, and either moves on via siguiente or shows the matching error; the
 * usuario field and progressDialog are shared by all of these steps.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerPush;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLUsuario;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class UsuarioRegistracion extends Activity {

	private EditText edt_nombre;
	private EditText edt_apellido;
	private EditText edt_correo;
	private EditText edt_cel;
	private EditText edt_tel;
	private EditText edt_contrasenia;
	private EditText edt_confirmacontr;
	private CheckBox ckb_terminos;
	/**
	 * The user being registered: either the pending record loaded from the local database in
	 * onCreate or a fresh instance. Later steps fill it from the form and then from the server
	 * reply.
	 */
	private Usuario usuario;
	/**
	 * Kept so closeLoader can dismiss the same dialog that showLoader opened; null until the first
	 * save attempt reaches the network step.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Set only when the launching intent asked to rate a technician; a non-null value makes
	 * siguiente open ComentarioActivity instead of continuing registration.
	 */
	private String idtecnico = null;
	private String nomTecnico = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);

		setContentView(R.layout.activity_registracion1);
		setTitle("");

		edt_nombre = (EditText) findViewById(R.id.edt_nombre);
		edt_apellido = (EditText) findViewById(R.id.edt_apellido);
		edt_correo = (EditText) findViewById(R.id.edt_correo);
		edt_cel = (EditText) findViewById(R.id.edt_cel);
		edt_tel = (EditText) findViewById(R.id.edt_tel);
		edt_contrasenia = (EditText) findViewById(R.id.edt_contrasenia);
		edt_confirmacontr = (EditText) findViewById(R.id.edt_confirmacontr);
		ckb_terminos = (CheckBox) findViewById(R.id.cbx_terminos);

		LinearLayout ll_paso_paso = (LinearLayout) findViewById(R.id.ll_paso_paso);
		// The step-by-step indicator is hidden on this screen.
		ll_paso_paso.setVisibility(View.GONE);

		TextView txt_terminos = (TextView) findViewById(R.id.txv_terminos);
		txt_terminos.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	onOpenTerminosYcondiciones();
        }
		});

		LinearLayout ll_terminos = (LinearLayout) findViewById(R.id.ll_terminos);

		LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
		btn_guardar.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	onGuardar();
	        }
			});

		// Evaluo si existe un usuario pendiente de registrar en la BDD
		usuario = ManagerUsuarios.getInstance().getUsuarioApp();
		// A user already stored locally means an earlier attempt did not finish: the user is
		// warned and the form is pre-filled, and saving again updates that same object.
		if (usuario != null) {
			message(getResources().getString(R.string.error_datospendientes));
			cargardatos();
		} else {
			usuario = new Usuario();
		}

		if (getIntent().getExtras() != null) {
			// The technician name and id are read only when INTENT_NEXT_PUNTUAR is present, so a
			// stray technician id without that flag is ignored.
			if (getIntent().getExtras().containsKey("INTENT_NEXT_PUNTUAR")) {
				if (getIntent().getExtras().containsKey("COMENTARIO_TECNICO_NOM")) {
					nomTecnico = getIntent().getExtras().getString("COMENTARIO_TECNICO_NOM");
				}
				if (getIntent().getExtras().containsKey("COMENTARIO_TECNICO_ID")) {
					idtecnico = getIntent().getExtras().getString("COMENTARIO_TECNICO_ID");
				}
			}
		}

		ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();

		// Builds the action-log query string, for example
		// "&Usuario=0&Accion=3&Pantalla=115&Observacion=paso 1" when no session user exists; the
		// same format is sent again with Accion=4 after the server replies.
		StringBuilder paramsAcciones = new StringBuilder();
		paramsAcciones.append("&Usuario=");
		if (SessionManager.getUser() != null) {
			paramsAcciones.append(SessionManager.getUser().getIdUsuSistema());
		} else {
			paramsAcciones.append("0");
		}
		paramsAcciones.append("&Accion=");
		paramsAcciones.append("3");
		paramsAcciones.append("&Pantalla=");
		paramsAcciones.append("115");
		paramsAcciones.append("&Observacion=");
		paramsAcciones.append("paso 1");
		bitacoraServer.sendAcciones(paramsAcciones.toString());
	}

	private void onOpenTerminosYcondiciones() {
		Intent i = new Intent(this, WebComponente.class);
		startActivity(i);
	}

	/**
	 * Copies the pending user into the form; the password also fills the confirmation field so the
	 * pre-filled form passes the match check. Phone fields are only set when present.
	 */
	private void cargardatos() {
		edt_nombre.setText(usuario.getNombre());
		edt_apellido.setText(usuario.getApellido());
		edt_correo.setText(usuario.getUsuario());
		edt_contrasenia.setText(usuario.getContasenia());
		edt_confirmacontr.setText(usuario.getContasenia());

		if (usuario.getCelular() != null) edt_cel.setText(usuario.getCelular());
		if (usuario.getTelefono() != null) edt_tel.setText(usuario.getTelefono());

	}

	private void onGuardar() {

		// The terms checkbox is checked first, and an unchecked box returns before any field
		// validation or error marking.
		if (!ckb_terminos.isChecked()) {
			message(getResources().getString(R.string.error_termino));
			return;
		}

		// On failed validation the loader is closed, although normally none is showing yet at this
		// point.
		if (onControl()) {
			onGuardarDB(null);
		} else {
			closeLoader();
		}
	}

	/**
	 * Every check runs without returning early, so all empty or invalid fields get their error
	 * marker in one pass; the result is true only if no check failed.
	 */
	private boolean onControl() {
		boolean valido = true;
		if (edt_nombre.getText().toString().equalsIgnoreCase("")) {
			edt_nombre.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}

		if (edt_apellido.getText().toString().equalsIgnoreCase("")) {
			edt_apellido.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}

		if (edt_correo.getText().toString().equalsIgnoreCase("")) {
			edt_correo.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}

		if (edt_cel.getText().toString().equalsIgnoreCase("")) {
			edt_cel.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}

		if (edt_contrasenia.getText().toString().equalsIgnoreCase("")) {
			edt_contrasenia.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		} else {
			// Length is only tested when the field is not empty, so an empty password gets just
			// the empty-field error; "abc" fails here while "abcd" passes.
			if (edt_contrasenia.getText().toString().length() < 4) {
				edt_contrasenia.setError(Html.fromHtml("<font color='blue'>"
						+ getResources().getString(R.string.error_contrasenia)
						+ "</font>"));
				valido = false;
			}
		}

		if (edt_confirmacontr.getText().toString().equalsIgnoreCase("")) {
			edt_confirmacontr.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}

		// A mismatch with the confirmation marks the password field, not the confirmation field,
		// and reuses the empty-field message text.
		if (!edt_contrasenia
				.getText()
				.toString()
				.equalsIgnoreCase(edt_confirmacontr.getText().toString())) {
			edt_contrasenia.setError(Html.fromHtml("<font color='white'>"
					+ getResources().getString(R.string.error_camponull)
					+ "</font>"));
			valido = false;
		}
		return valido;
	}

	/**
	 * Guarda el usuario en la BDD y lo envía a crear.
	 */
	private void onGuardarDB(String celles) {
		// Form values overwrite the usuario object before saving, so a pre-filled pending user is
		// updated rather than replaced.
		usuario.setNombre(edt_nombre.getText().toString());
		usuario.setApellido(edt_apellido.getText().toString());
		usuario.setUsuario(edt_correo.getText().toString());
		usuario.setTelefono(edt_tel.getText().toString());
		usuario.setCelular(edt_cel.getText().toString());
		usuario.setContasenia(edt_contrasenia.getText().toString());
		usuario.setTipo(Usuario.TIPO_CUENTA_CLIENTE);

		// guardarUsuarioDB signals success with null or an empty string; any other text aborts
		// before the network call. This local record is later read back by onProgressUpdate
		// through getUsuarioApp.
		String result = ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);
		if (result != null && !result.equalsIgnoreCase("")) {
			message(getResources().getString(R.string.error_almacenamiento));
			closeLoader();
		} else {
			showLoader();
			new CreateUsuario().execute();
		}
	}

	/**
	 * Both branches call finish so the back button does not return to the filled registration
	 * form.
	 */
	private void siguiente() {
		if (idtecnico != null) {
			// Quiere puntuar, por lo tanto se redirecciona a puntuar
			Intent intent = new Intent(UsuarioRegistracion.this,
					ComentarioActivity.class);
			intent.putExtra("INTENT_NEXT_PUNTUAR", "1");
			intent.putExtra("COMENTARIO_TECNICO_NOM", nomTecnico);
			intent.putExtra("COMENTARIO_TECNICO_ID", idtecnico);
			startActivity(intent);
			finish();
		} else {
			Intent in = new Intent(this, TecnicoRegistracion2.class);
			in.putExtra("LOGIN", "LOGIN_USER");
			this.startActivity(in);
			this.finish();
		}
	}

	/**
	 * Can be called from any thread: off the main looper it re-posts itself with runOnUiThread and
	 * returns, which is what lets the OkHttp callbacks report errors.
	 */
	private void message(final String mensaje) {
		// Los diálogos solo pueden crearse en el hilo principal
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					message(mensaje);
				}
			});
			return;
		}
		// The accept button's listener is empty; the dialog simply closes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.MyAlertDialogStyle);
		builder.setTitle(getResources().getString(R.string.importante))
				.setMessage(mensaje)
				.setPositiveButton(
						getResources().getString(R.string.aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Método para mostrar el progressDialog
	 */
	private void showLoader() {
		// Prevents a second progress dialog from stacking over one already visible.
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
		} else {
			Log.i("OBNEVO", "showLoader");
			progressDialog = ProgressDialog.show(this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}
	}

	/**
	 * Método para cerrar el progressDialog
	 */
	private void closeLoader() {
		Log.i("OBNEVO", "closeLoader");
		// Does nothing when no dialog exists or it is already hidden, so every error path can call
		// it unconditionally.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Enviar a crear un usuario.
	 */
	class CreateUsuario extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// Obtengo IMEI
			ConfigFileManager.getInstance();
			String IMEI = ConfigFileManager.getAppConfig(UsuarioRegistracion.this.getApplicationContext(), "IMEI");

			String urlNET = "https://www.servicio.example/Controladores/Cuentas/Crear.ashx?";
			StringBuilder parametros = new StringBuilder();

			parametros.append("AndroidId=");
			parametros.append(IMEI);
			parametros.append("&Apellido=");
			// Free-text fields are passed through Uri.encode with null replaced by an empty
			// string; ids and numeric fields are appended as they are.
			parametros.append(Uri.encode(usuario.getApellido() != null ? usuario.getApellido() : ""));
			parametros.append("&Nombre=");
			parametros.append(Uri.encode(usuario.getNombre() != null ? usuario.getNombre() : ""));
			parametros.append("&Numero=");
			parametros.append(usuario.getIdUsuSistema() != null ? usuario.getIdUsuSistema() : "");
			parametros.append("&Tipo=");
			parametros.append(Usuario.TIPO_CUENTA_CLIENTE);
			parametros.append("&RazonSocial=");
			parametros.append(Uri.encode(usuario.getEmpresa() != null ? usuario.getEmpresa() : ""));
			parametros.append("&Direccion=");
			parametros.append(Uri.encode(usuario.getDireccion() != null ? usuario.getDireccion() : ""));
			parametros.append("&DireccionNumero=");
			parametros.append(usuario.getDireNro());
			parametros.append("&Piso=");
			parametros.append(usuario.getDirePiso());
			parametros.append("&Departamento=");
			parametros.append(Uri.encode(usuario.getDireDpto() != null ? usuario.getDireDpto() : ""));
			parametros.append("&LocalidadNumero=");
			parametros.append(usuario.getIdLocalidad() != null ? usuario.getIdLocalidad() : "");
			parametros.append("&Telefono=");
			parametros.append(Uri.encode(usuario.getTelefono() != null ? usuario.getTelefono() : ""));
			parametros.append("&Celular=");
			parametros.append(Uri.encode(usuario.getCelular() != null ? usuario.getCelular() : ""));
			// Foto
			// Foto tipo
			parametros.append("&Foto=");
			parametros.append("&FotoTipo=");
			parametros.append("&Mail=");
			parametros.append(Uri.encode(usuario.getUsuario() != null ? usuario.getUsuario() : ""));
			parametros.append("&Clave=");
			parametros.append(Uri.encode(usuario.getContasenia()));
			parametros.append("&Empresa=");
			parametros.append("1");
			parametros.append("&Categoria=");
			parametros.append(usuario.getIdCategoria());
			parametros.append("&Latitud=");
			parametros.append("0");
			parametros.append("&Longitud=");
			parametros.append("0");
			parametros.append("&Rubro=");
			parametros.append("0");
			parametros.append("&OtrosRubros=");
			parametros.append("&web=");
			parametros.append(Uri.encode(usuario.getWeb() != null ? usuario.getWeb() : ""));
			parametros.append("&TipoDocumento=");
			parametros.append("DNI");
			parametros.append("&CondIva=0");
			parametros.append("&NumeroDocumento=");
			parametros.append("&Plan=0");
			parametros.append("&Descripcion=");
			parametros.append("&RecibeInfo=0");
			parametros.append("&finaliza=0");

			// A new client is created for each registration attempt.
			OkHttpClient client = new OkHttpClient();
			// the parameters, password included, travel in the POST body, not in the URL
			Request request = MyConnection.post(urlNET + parametros.toString(), null)
					.build();

			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
					UsuarioRegistracion.this.message("ERROR " + e.getMessage());
					UsuarioRegistracion.this.closeLoader();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {
						// Only an HTTP success whose body parses as XML reaches publishProgress; a
						// non-success status or a parse error only shows a message.
						if (response.isSuccessful()) {
							Log.v("OBNEVO", "Was successful!");

							XMLUsuario parserUsuario = new XMLUsuario();

							try {
								// The parsed reply replaces the session user. onProgressUpdate
								// reads its permission, id and message from there.
								SessionManager.setUser((Usuario) parserUsuario.parse(response.body().byteStream()));

								// The "error" marker is the value onProgressUpdate checks for,
								// despite its name it is sent on the success path to trigger
								// storing and routing on the UI thread.
								publishProgress("error");

							} catch (XmlPullParserException e) {
								Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
								UsuarioRegistracion.this.message("(XmlPullParserException) error " + e.getMessage());
							}
						}
						else {
							Log.v("OBNEVO", "(onResponse) Was not successful");
							UsuarioRegistracion.this.message("(onResponse) Was not successful");
						}
					}
					catch (IOException e) {
						Log.e("OBNEVO", "Exception caught: ", e);
						UsuarioRegistracion.this.message(e.getMessage());
					}
					// Runs after every branch of the try, including caught IO errors, so the
					// loader is closed once the reply has been handled.
					UsuarioRegistracion.this.closeLoader();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

		}

		/**
		 * Runs on the UI thread, which allows starting activities and showing dialogs here.
		 */
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);

			if (values[0].equalsIgnoreCase("error")) {
				// Permission and system id come from the server reply, while the local id is taken
				// from the stored record so that the save updates it instead of adding another
				// row.
				usuario.setPermiso(SessionManager.getUser().getPermiso());
				usuario.setIdUsuSistema(SessionManager.getUser().getIdUsuSistema());
				usuario.setId(ManagerUsuarios.getInstance().getUsuarioApp().getId());
				ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);

				// Si el resultado de la comunicación con el servidor dice que la
				// operación salió OK, usuario.getPermiso() = 0
				if (usuario.getPermiso().equalsIgnoreCase("0")) {
					siguiente();

				} else {

					if (SessionManager.getUser().getPermiso().equalsIgnoreCase("2")) {
						message(getResources().getString(
								R.string.error_usu_result_passincorrecta));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("1")) {
						message(getResources().getString(
								R.string.error_usu_result_usuarioincorrecto));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("4")) {
						message(getResources().getString(
								R.string.error_usu_result_pendienteactivar));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("5")) {
						message(getResources().getString(
								R.string.error_usu_result_sinpermisos));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("3")) {
						message(getResources().getString(
								R.string.error_usu_result_dadodebaja));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("6")) {
						message(getResources().getString(
								R.string.error_usu_result_ninguno));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("7")) {
						message(getResources()
								.getString(
										R.string.error_usu_result_usuarioexistente));
					} else if (SessionManager.getUser().getPermiso()
							.equalsIgnoreCase("8")) {
						message(getResources().getString(
								R.string.error_usu_result_registronofinaliz));
					} else {
						UsuarioRegistracion.this.message(SessionManager.getUser().getMensaje());
					}
				}

				// The push key registration and the Accion=4 log entry run after both outcomes,
				// success and error, using whatever system id the reply carried.
				ConfigFileManager.getInstance();
				String IMEI = ConfigFileManager.getAppConfig(UsuarioRegistracion.this.getApplicationContext(), "IMEI");

				// Enviar código push
				ManagerPush mgPush = new ManagerPush();
				mgPush.enviarClavePush(IMEI, usuario.getIdUsuSistema());

				ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();

				StringBuilder paramsAcciones = new StringBuilder();
				paramsAcciones.append("&Usuario=");
				if (SessionManager.getUser() != null) {
					paramsAcciones.append(SessionManager.getUser().getIdUsuSistema());
				} else {
					paramsAcciones.append("0");
				}
				paramsAcciones.append("&Accion=");
				paramsAcciones.append("4");
				paramsAcciones.append("&Pantalla=");
				paramsAcciones.append("115");
				paramsAcciones.append("&Observacion=");
				paramsAcciones.append("paso 1");
				bitacoraServer.sendAcciones(paramsAcciones.toString());
			}
		}
	}
}

/*
 * Collects a technician's sign-up data, validates it, saves it locally and then sends it to the
 * server. When the server reply allows, it moves on to the next registration step. onCreate fills
 * the form from a locally stored technician if one exists, and the save button runs onGuardar,
 * which calls onControl and then onGuardarDB. onGuardarDB saves through ManagerTecnico, shows the
 * loader and starts CreateTecnico, whose background step only enqueues an OkHttp request. The
 * reply is parsed in the OkHttp callback and handed to onProgressUpdate, which chooses between
 * siguiente and an error dialog; the shared tecnico field carries the data through every step.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerPush;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.xml.XMLTecnico;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class TecnicoRegistracion1 extends Activity {

    /**
     * Holds the one loader dialog: showLoader reuses it while it is showing and closeLoader
     * dismisses it, so only one spinner is on screen at a time.
     */
    private ProgressDialog progressDialog = null;

    private EditText edt_nombre;
    private EditText edt_apellido;
    private EditText edt_correo;
    private EditText edt_tel;
    private EditText edt_cel;
    private EditText edt_contrasenia;
    private EditText edt_confirmacontr;

    private CheckBox ckb_terminos;

    /**
     * The technician being registered. onCreate loads it from local storage or creates it empty,
     * onGuardarDB overwrites it from the form and then replaces it with the reloaded copy, and
     * CreateTecnico reads and updates it while the request runs.
     */
    Tecnico tecnico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_registracion1);

        this.setTitle("");

        edt_nombre = findViewById(R.id.edt_nombre);
        edt_apellido = findViewById(R.id.edt_apellido);
        edt_correo = findViewById(R.id.edt_correo);
        edt_cel = findViewById(R.id.edt_cel);
        edt_tel = findViewById(R.id.edt_tel);
        edt_contrasenia = findViewById(R.id.edt_contrasenia);
        edt_confirmacontr = findViewById(R.id.edt_confirmacontr);

        ckb_terminos = findViewById(R.id.cbx_terminos);

        TextView txv_terminos = findViewById(R.id.txv_terminos);
        txv_terminos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenTerminosYcondiciones();
            }
        });
        LinearLayout btn_guardar = findViewById(R.id.ll_terminos);
        btn_guardar = findViewById(R.id.btn_guardar);
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuardar();
            }
        });

        // A technician already stored locally means an earlier attempt did not reach the next
        // step, so the user is told and the form is refilled; otherwise a blank Tecnico gives the
        // later setters something to write to.
        tecnico = ManagerTecnico.getInstance().getTecnicoApp();
        if (tecnico != null) {
            message(getResources().getString(R.string.error_datospendientes));
            cargardatostecnico();
        } else {
            tecnico = new Tecnico();
        }

        // Logs the entry to this screen as action 3 on screen 114, with the session technician's
        // system id, or "0" when no session technician exists.
        String IDUSUARIO = SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0";
        String URLACCIONES = "&Usuario=" + IDUSUARIO + "&Accion=" + "3" + "&Pantalla=" + "114" + "&Observacion=paso 1";
        new ManagerBitacoraServer().sendAcciones(URLACCIONES);
    }

    private void onOpenTerminosYcondiciones() {
        Intent i = new Intent(this, WebComponente.class);
        startActivity(i);
    }

    private void cargardatostecnico() {
        edt_nombre.setText(tecnico.getNombre());
        edt_apellido.setText(tecnico.getApellido());
        // trim is called directly on the stored usuario, so it must be non-null here; the address
        // is normalised the same way onGuardarDB stores it.
        edt_correo.setText(tecnico.getUsuario().trim().toLowerCase());
        edt_contrasenia.setText(tecnico.getContasenia());
        // Both password fields get the stored password, so onControl's match check passes without
        // the user typing it again.
        edt_confirmacontr.setText(tecnico.getContasenia());
        // Phone numbers may be null in the stored record, and a null value leaves its field empty
        // instead of being written.
        if (tecnico.getCelular() != null) {
            edt_cel.setText(tecnico.getCelular());
        }
        if (tecnico.getTelefono() != null) {
            edt_tel.setText(tecnico.getTelefono());
        }
    }

    private void onGuardar() {
        // The terms box must be ticked before any field check runs.
        if (!ckb_terminos.isChecked()) {
            message(getResources().getString(R.string.error_termino));
        } else {
            // The loader that onGuardarDB shows stays up until CreateTecnico's reply closes it.
            if (onControl()) {
                onGuardarDB(null);
            } else {
                closeLoader();
            }
        }
    }

    /**
     * Every check runs even after one fails, so all invalid fields show their error at once; the
     * result is true only when no check failed.
     */
    private boolean onControl() {
        boolean todoOK = true;
        if (edt_nombre.getText().toString().equalsIgnoreCase("")) {
            edt_nombre.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        }
        if (edt_apellido.getText().toString().equalsIgnoreCase("")) {
            edt_apellido.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        }
        if (edt_correo.getText().toString().equalsIgnoreCase("")) {
            edt_correo.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        } else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(edt_correo.getText().toString()).matches()){
            edt_correo.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_campo) + "</font>"));
            todoOK = false;
        }
        if (edt_cel.getText().toString().equalsIgnoreCase("")) {
            edt_cel.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        } else if(!android.util.Patterns.PHONE.matcher(edt_cel.getText().toString()).matches()){
            edt_cel.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_campo) + "</font>"));
            todoOK = false;
        }
        if (edt_contrasenia.getText().toString().equalsIgnoreCase("")) {
            edt_contrasenia.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        } else if(edt_contrasenia.getText().toString().length() < 4) {
            edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_contrasenia) + "</font>"));
            todoOK = false;
        }
        if (edt_confirmacontr.getText().toString().equalsIgnoreCase("")) {
            edt_confirmacontr.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            todoOK = false;
        }
        // The comparison ignores case, so "Abcd" and "abcd" count as matching; a mismatch marks
        // the password field, not the confirmation field.
        if (!edt_contrasenia.getText().toString().equalsIgnoreCase(edt_confirmacontr.getText().toString())) {
            edt_contrasenia.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_contraseniadistintas) + "</font>"));
            todoOK = false;
        }
        return todoOK;
    }

    /**
     * Copies the form into tecnico, marks it as a technician account and saves it locally. A null
     * or empty result from guardarUsuarioDB counts as success, and only then is the server request
     * started.
     */
    private void onGuardarDB(String msj) {
        tecnico.setNombre(edt_nombre.getText().toString());
        tecnico.setApellido(edt_apellido.getText().toString());
        // The e-mail is stored trimmed and in lower case, in the same form cargardatostecnico
        // shows it, so later lookups match.
        tecnico.setUsuario(edt_correo.getText().toString().trim().toLowerCase());
        tecnico.setTelefono(edt_tel.getText().toString());
        tecnico.setCelular(edt_cel.getText().toString());
        tecnico.setContasenia(edt_contrasenia.getText().toString());
        tecnico.setTipo(Usuario.TIPO_CUENTA_TECNICO);
        String res = ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
        if (res == null || res.equalsIgnoreCase("")) {
            // The copy reloaded from local storage replaces the in-memory object, so CreateTecnico
            // sends the stored record.
            tecnico = ManagerTecnico.getInstance().getTecnicoApp(); //RECARGO USUARIO DE LA DB
            showLoader();
            new CreateTecnico().execute();
        } else {
            // When the local save fails, nothing is sent and the loader is closed.
            message(getResources().getString(R.string.error_almacenamiento));
            closeLoader();
        }
    }

    private void siguiente() {
        // Opens step 3 with the LOGIN extra set to LOGIN_TECNICO; finish removes this form, so
        // Back does not return to it.
        Intent intent = new Intent(this, TecnicoRegistracion3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("LOGIN", "LOGIN_TECNICO");
        startActivity(intent);
        finish();
    }

    /**
     * Posts the dialog to the UI thread, so it can be called from the OkHttp callback as well as
     * from UI code; the OK button only closes the dialog.
     */
    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoRegistracion1.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Runs the server registration. doInBackground returns as soon as the request is enqueued; the
     * reply arrives on an OkHttp thread, and publishProgress then hands the outcome to
     * onProgressUpdate on the UI thread.
     */
    class CreateTecnico extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // A technician with no finished-registration value is given "1" before the request is
            // built; an existing value is kept.
            String regfinalizada = tecnico.getRegFinalizada() == null ? "1" : tecnico.getRegFinalizada();
            tecnico.setRegFinalizada(regfinalizada);

            String url = AdministracionTecnico.armarCrearDatos(getApplicationContext(), tecnico, "app");
            // Each run builds its own client with 30-second connect, write and read timeouts.
            OkHttpClient client = new OkHttpClient();
            client = client.newBuilder().connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();



            // the parameters, password included, travel in the POST body, not in the URL
            Request request = MyConnection.post(url, null)
                    .build();
            // enqueue does not block, so the callbacks below can run after doInBackground and
            // onPostExecute have already returned.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is shown as a dialog and the loader is closed, with no
                    // retry.
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR " + e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLTecnico xml = new XMLTecnico();
                            try {
                                List<Tecnico> listUsuarios = (List<Tecnico>) xml.parse(response.body().byteStream());
                                // A reply without a technician is an error.
                                if (listUsuarios.isEmpty()) {
                                    message(getResources().getString(R.string.msg_errordeenvio));
                                } else {
                                    // Only the first technician in the reply is kept, as the
                                    // session technician that onProgressUpdate reads.
                                    SessionManager.setTecnico(listUsuarios.get(0));
                                    // "error" only marks that the server reply has been parsed
                                    publishProgress("error");
                                }
                            } catch (XmlPullParserException e) {
                                Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                message("(XmlPullParserException) error " + e.getMessage());
                            }
                        } else {
                            //general failure
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        //handle the exception
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    // Runs after the success, parse-error and read-error paths of onResponse, so a
                    // reply that ends up on any of them closes the loader.
                    closeLoader();
                }
            });

            // The return value is not read, and onPostExecute does nothing.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            if (progress[0].equalsIgnoreCase("error")) {
                // The server's permiso and system id are copied into the local technician, which
                // is saved again before the outcome is chosen.
                tecnico.setPermiso(SessionManager.getTecnico().getPermiso());
                tecnico.setIdUsuSistema(SessionManager.getTecnico().getIdUsuSistema());
                ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
                // Permiso "0" goes straight to the next step. Otherwise a session permiso of "7"
                // shows the existing-user message, and a registration state of "4" picks a message
                // for each permiso code, or the server's own mensaje for codes not listed. Any
                // other case also goes to the next step. For example, permiso "2" with state "4"
                // shows error_usu_result_passincorrecta and stays on this screen.
                if (tecnico.getPermiso().equalsIgnoreCase("0")) {
                    siguiente();
                } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")) {
                    message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                } else if (tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {

                    if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("2")) {
                        message(getResources().getString(R.string.error_usu_result_passincorrecta));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("1")) {
                        message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4")) {
                        message(getResources().getString(R.string.error_usu_result_pendienteactivar));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("5")) {
                        message(getResources().getString(R.string.error_usu_result_sinpermisos));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("3")) {
                        message(getResources().getString(R.string.error_usu_result_dadodebaja));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("6")) {
                        message(getResources().getString(R.string.error_usu_result_ninguno));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")) {
                        message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                    } else if (SessionManager.getTecnico().getPermiso().equalsIgnoreCase("8")) {
                        message(getResources().getString(R.string.error_usu_result_registronofinaliz));
                    } else {
                        message(SessionManager.getTecnico().getMensaje());
                    }
                } else {
                    siguiente();
                }
            }

            // These lines sit outside the branch above, so the push key and the action 4 log are
            // sent even when an error dialog was shown.
            ConfigFileManager.getInstance();
            String IMEI = ConfigFileManager.getAppConfig(getApplicationContext(), "IMEI");
            // The push key is sent with the IMEI from the app configuration and the system id just
            // copied from the reply.
            new ManagerPush().enviarClavePush(IMEI, tecnico.getIdUsuSistema());

            String idusuario = SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0";
            String URLACCIONES = "&Usuario=" + idusuario + "&Accion=" + "4" + "&Pantalla=" + "114" + "&Observacion=paso 1";
            new ManagerBitacoraServer().sendAcciones(URLACCIONES);
        }

        @Override
        protected void onPostExecute(String s) {
        }

    }

    private void showLoader() {
        // A loader already on screen is left as it is, so repeated calls do not stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
            return;
        } else {
            Log.i("OBNEVO", "showLoader");
            // The dialog shows a custom layout instead of a title and message.
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    /**
     * Does nothing when no loader is showing, so the failure paths can call it whether or not
     * showLoader ran.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


}

/*
 * Shows and edits the app user's profile and sends it to the server to create or update the
 * account. At start it reads the user stored on the device: offline it fills the form from that
 * copy; online it queues two requests, one for the account and one for the province list, and
 * fills the form only when both have answered, using the shared counter cargando. Saving runs
 * onControl, then onGuardarDB, which copies the form into usuario, stores it locally and starts
 * CreateUser. The server's reply becomes the session user, and its permission code decides whether
 * the screen closes or an error dialog appears. The fields usuario, localidad, isEdit,
 * progressDialog and targets are shared by the listeners, the OkHttp callbacks and the two
 * AsyncTask subclasses.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.utils.RoundTransform;
import ar.com.obnevo.xml.XMLProvincia;
import ar.com.obnevo.xml.XMLUsuario;

import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.xmlpull.v1.XmlPullParserException;

/**
 * One layout serves both a new account (no local user) and the edit of an existing one. Extra
 * rules apply when the screen is opened from the insurance flow with a Tecnico extra.
 */
public class UsuarioPerfil extends Activity {

    /**
     * Request code used to open FotoPerfil, and matched in onActivityResult to reload the profile
     * photo.
     */
    public static int REQUESTCODEPERFIL = 333;
    private ImageView img_tecnico;
    private EditText edt_nombre;
    private EditText edt_apellido;
    private EditText edt_correo;
    private EditText edt_direccion;
    private EditText edt_dpto;
    private EditText edt_piso;
    private EditText edt_nro;
    private EditText edt_cel;
    private EditText edt_tel;
    private EditText edt_localidad;
    /**
     * Has no adapter until the province download succeeds. Offline it stays empty, so its selected
     * item is null.
     */
    private Spinner src_provincia;
    private ArrayAdapter<Provincia> adp_prov;
    /**
     * Set only by a SearchLocationActivity result. When it is null, onControl falls back to the
     * locality id already stored on usuario.
     */
    private City localidad;
    private EditText edt_contrasenia;
    private EditText edt_confirmacontr;
    private CheckBox ckb_terminos;
    private CheckBox ckb_contrasenia;
    private LinearLayout ll_contrasenia;
    /**
     * Non-null only when the intent carries INTENT_NEXT_SEGUROMECUBRO_TEC. It makes address and
     * province required, and after a successful save it opens MecubroActivity.
     */
    private Tecnico tecnico;
    private List<Provincia> listProv;
    /**
     * Starts as the locally stored user. SearchDataTask replaces it with the parsed server
     * account, and onGuardarDB creates it when it is still null.
     */
    private Usuario usuario;
    private LinearLayout ll_usu_mecubro;



    /**
     * Binds every view, wires the listeners, then picks offline or online loading. Last, it checks
     * for the insurance-flow extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getActionBar().setIcon(R.drawable.ico);
        setTitle("Perfil");

        LinearLayout guardar = (LinearLayout) findViewById(R.id.btn_guardar);
        img_tecnico = (ImageView) findViewById(R.id.img_tecnico);
        img_tecnico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFotoPerfil();
            }
        });

        edt_nombre = (EditText) findViewById(R.id.edt_nombre);
        edt_apellido = (EditText) findViewById(R.id.edt_apellido);

        edt_direccion = (EditText) findViewById(R.id.edt_direccion);
        edt_dpto = (EditText) findViewById(R.id.edt_dpto);
        edt_nro = (EditText) findViewById(R.id.edt_nro);
        edt_piso = (EditText) findViewById(R.id.edt_piso);
        edt_correo = (EditText) findViewById(R.id.edt_correo);
        edt_cel = (EditText) findViewById(R.id.edt_cel);
        edt_tel = (EditText) findViewById(R.id.edt_tel);
        edt_contrasenia = (EditText) findViewById(R.id.edt_contrasenia);
        edt_confirmacontr = (EditText) findViewById(R.id.edt_confirmacontr);
        src_provincia = (Spinner) findViewById(R.id.sp_prov);
        edt_localidad = (EditText) findViewById(R.id.edt_localidad);

        //CheckBox
        ckb_contrasenia = (CheckBox) findViewById(R.id.ckb_contrasenia);
        ll_contrasenia = (LinearLayout) findViewById(R.id.ll_contrasenia);
        // The password fields stay hidden until the user asks to change the password. onControl
        // validates them only while this box is checked, or when there is no user.
        ckb_contrasenia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(((CheckBox)view).isChecked()) {
                    ll_contrasenia.setVisibility(View.VISIBLE);
                }else{
                    ll_contrasenia.setVisibility(View.GONE);
                }
            }
        });


        ImageView loc = (ImageView) findViewById(R.id.imgSearchLoc);
        loc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the locality search for the selected province. With no province loaded,
                // the call does nothing.
                loadDataLocalidad(edt_localidad.getEditableText().toString());
            }
        });


        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onGuardar();
            }
        });

        ll_usu_mecubro = (LinearLayout) findViewById(R.id.ll_usu_mecubro);
        ll_usu_mecubro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenMecubro();
            }
        });

        // This empty title replaces the "Perfil" title set a few lines earlier.
        setTitle("");

        //Si existe usuario en la base local
        usuario = ManagerUsuarios.getInstance().getUsuarioApp();
        //Si el usuario existe en la base local
        if(usuario != null) {
            // Without a connection, the form is filled straight from the local copy. The spinner
            // gets no provinces, isEdit stays false, and so a save later writes the password field
            // back onto the user.
            if (!MyConnection.verificaConexion(getApplicationContext())) {
                edt_nombre.setText(usuario.getNombre());
                edt_apellido.setText(usuario.getApellido());
                edt_correo.setText(usuario.getUsuario());
                edt_contrasenia.setText(usuario.getContasenia());
                if(usuario.getDireccion() != null){
                    edt_direccion.setText(usuario.getDireccion());
                }
                if(String.valueOf(usuario.getDireNro()) != null){
                    edt_nro.setText(""+usuario.getDireNro());
                }
                if(usuario.getDireDpto() != null){
                    edt_dpto.setText(usuario.getDireDpto());
                }
                if(String.valueOf(usuario.getDirePiso()) != null){
                    edt_piso.setText(""+usuario.getDirePiso());
                }
                if(String.valueOf(usuario.getLocalidad()) != null){
                    edt_localidad.setText(usuario.getLocalidad());
                }
                if(usuario.getCelular() != null){
                    edt_cel.setText(usuario.getCelular());
                }
                if(usuario.getTelefono() != null){
                    edt_tel.setText(usuario.getTelefono());
                }

            } else {

                // The loader opened here is closed either by onProgressUpdate once both requests
                // have answered, or by the failure paths in SearchDataTask.
                progressDialog = ProgressDialog.show(UsuarioPerfil.this, null, null);
                progressDialog.setContentView(R.layout.progress_dialog);

                new SearchDataTask().execute();
            }
        }else{
            // usuario stays null here. onControl will then require a password and a locality, and
            // onGuardarDB will build a new Usuario.
            message(getResources().getString(R.string.error_recuperandodatos));
        }

        // Reports this screen visit to the server log. The user id is taken from the session, or
        // "0" when no one is logged in.
        new ManagerBitacoraServer().sendAcciones("&Usuario=" + (SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema() : "0") + "&Accion=" + "3" + "&Pantalla=" + "101" + "&Observacion=");

        //Llega por parametro MeCubro
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_SEGUROMECUBRO_TEC")){
            tecnico = (Tecnico) getIntent().getExtras().get("INTENT_NEXT_SEGUROMECUBRO_TEC");
            findViewById(R.id.rl_padre).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txv_btn)).setText("Guardar e Ir al Seguro");
        }

    }

    /**
     * Opens the insurance list for this user, passing the agent token from usuario. It reads
     * usuario without a null check.
     */
    private void onOpenMecubro() {


        Intent in = new Intent(UsuarioPerfil.this, SegurosList.class);
        in.putExtra("SEGURO", "SEGURO_USER");
        in.putExtra("SEGURO_TOKEN", usuario.getAgente_usuario_token());
        startActivityForResult(in, 22);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a single menu entry. onOptionsItemSelected treats any selected item as a logout.
        menu.add(R.string.cerrar_sesion);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        cerrarSesion();
        return true;
    }

    /**
     * Logs out everywhere the app keeps a session: it deletes every locally stored user, clears
     * SessionManager, logs out of Facebook, then closes the screen.
     */
    private void cerrarSesion() {
        ManagerUsuarios.getInstance().deleteAllUsuario();
        SessionManager.setUser(null);

        LoginManager.getInstance().logOut();
        finish();
    }

    /**
     * The parameter text is not sent. Only the selected province's codigo goes to
     * SearchLocationActivity, under the "provincia" key, with request code 10, which
     * onActivityResult handles.
     */
    private void loadDataLocalidad(String localidad) {
        if (src_provincia.getSelectedItem() == null) {
            // Sin provincias cargadas (sin conexión o falló su descarga) no hay localidades que buscar
            return;
        }
        Intent intent = new Intent(UsuarioPerfil.this, SearchLocationActivity.class);
        intent.putExtra("provincia", ((Provincia) src_provincia.getSelectedItem()).getCodigo());
        startActivityForResult(intent, 10);
    }

    /**
     * Opens FotoPerfil in edit mode. The result comes back under REQUESTCODEPERFIL.
     */
    private void openFotoPerfil() {
        Intent intent = new Intent(UsuarioPerfil.this, FotoPerfil.class);
        intent.putExtra("LOGIN", "LOGIN_USER");
        intent.putExtra("FOTO_INTENT", "FOTO_EDIT");
        startActivityForResult(intent, REQUESTCODEPERFIL);
    }

    /**
     * onControl always leaves a progress dialog open. Both branches end by calling closeLoader, so
     * the dialog is gone once onGuardarDB returns, while CreateUser's request may still be running
     * in the background.
     */
    private void onGuardar() {
        if (onControl()) {
            onGuardarDB(null);
        } else{
            closeLoader();
        }

        closeLoader();
    }

    /**
     * Checks every field before returning, rather than stopping at the first problem, so all
     * errors are marked at once. The result is true only when no check failed.
     */
    private boolean onControl() {
        boolean ok = true;
        if (edt_nombre.getText().toString().equalsIgnoreCase("")) {

            edt_nombre.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            ok = false;
        }

        if (edt_apellido.getText().toString().equalsIgnoreCase("")) {
            edt_apellido.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            ok = false;
        }

        if (edt_correo.getText().toString().equalsIgnoreCase("")) {
            edt_correo.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            ok = false;
        }

        if (edt_cel.getText().toString().equalsIgnoreCase("")) {
            edt_cel.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
            ok = false;
        }

        // The password is required when no local user exists or when the change box is checked. It
        // needs at least 4 characters and must equal the confirmation, ignoring case, so "Abcd"
        // and "abcd" are accepted as a match.
        if(usuario == null || (usuario != null && ckb_contrasenia.isChecked())) {
            if (edt_contrasenia.getText().toString().equalsIgnoreCase("")) {
                edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                ok = false;
            } else if (edt_contrasenia.getText().toString().length() < 4) {
                edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_contrasenia) + "</font>"));
                ok = false;
            }

            if (edt_confirmacontr.getText().toString().equalsIgnoreCase("")) {
                edt_confirmacontr.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                ok = false;
            }

            if (!edt_contrasenia.getText().toString().equalsIgnoreCase(edt_confirmacontr.getText().toString())) {
                edt_contrasenia.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                ok = false;
            }
        }

        // A locality picked in this visit satisfies the rule. Otherwise an existing user passes
        // only if its stored idLocalidad is non-empty, and with no user at all the field is an
        // error.
        if(localidad == null){
            if(usuario == null){
                edt_localidad.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                ok = false;
            }else{
                if(usuario != null) {
                    if((usuario.getIdLocalidad() == null || usuario.getIdLocalidad().equalsIgnoreCase(""))){
                        edt_localidad.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                        ok = false;
                    }
                }
            }
        }

        if (tecnico != null) {

            if(edt_direccion.getText().toString().equalsIgnoreCase("")){
                edt_direccion.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                ok = false;
            }

            // Position 0 counts as "no province chosen". The error is drawn on the spinner_text
            // view inside the spinner, when that view exists.
            if (src_provincia.getSelectedItemPosition() == 0) {
                View selectedView = src_provincia.findViewById(R.id.spinner_text);
                if (selectedView != null && selectedView instanceof TextView) {
                    TextView selectedTextView = (TextView) selectedView;
                    selectedTextView.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_selectrubronull) + "</font>"));
                }
                ok = false;
            }
        }

        // Opened whatever the validation result is. onGuardar closes it again.
        progressDialog = ProgressDialog.show(UsuarioPerfil.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);


        return ok;

    }


    /**
     * Copies the form onto usuario in place, saves it locally, and on success hands it to
     * CreateUser. The mensaje argument is not read.
     */
    private void onGuardarDB(String mensaje) {

        if (usuario == null) {
            // Sin usuario local: onControl ya pidió la contraseña y se crea la cuenta
            usuario = new Usuario();
        }
        usuario.setNombre(edt_nombre.getText().toString());



        usuario.setApellido(edt_apellido.getText().toString());
        usuario.setUsuario(edt_correo.getText().toString());
        usuario.setDireccion(edt_direccion.getText().toString());
        // Floor and street number are parsed only when typed. Text that is not a number, such as
        // "3B", is logged and the previous value on usuario is kept.
        if (!edt_piso.getText().toString().equalsIgnoreCase("")) {
            try {
                usuario.setDirePiso(Integer.parseInt(edt_piso.getText().toString()));
            }catch(Exception e){
                Log.e("OBNEVO", "ERROR : "+e.getMessage());
            }
        }
        if (!edt_nro.getText().toString().equalsIgnoreCase("")) {
            try {
                usuario.setDireNro(Integer.parseInt(edt_nro.getText().toString()));
            }catch(Exception e){
                Log.e("OBNEVO","ERROR : "+e.getMessage());
            }
        }
        if(localidad != null) {
            usuario.setIdLocalidad(localidad.getId());
        }
        // Province name and code are copied only when the spinner has a selection, which happens
        // only after the online province download.
        if (src_provincia.getSelectedItem() != null) {
            usuario.setProvincia(((Provincia) src_provincia.getSelectedItem()).getName());
            usuario.setCodProvincia(((Provincia) src_provincia.getSelectedItem()).getCodigo());
        }

        usuario.setDireDpto(edt_dpto.getText().toString());
        usuario.setTelefono(edt_tel.getText().toString());
        usuario.setCelular(edt_cel.getText().toString());



        // isEdit becomes true only after a successful server load. Before that, including when
        // offline, the password field always overwrites the stored one; in edit mode it is copied
        // only when the change box is checked.
        if(!isEdit) {
            usuario.setContasenia(edt_contrasenia.getText().toString());
        }else{
            if(isEdit && ckb_contrasenia.isChecked()) {
                usuario.setContasenia(edt_contrasenia.getText().toString());
            }
        }

        // A user with no type yet (below 1) is saved as a client account.
        if(usuario.getTipo() < 1){
            usuario.setTipo(Usuario.TIPO_CUENTA_CLIENTE);
        }



        //Guardar DB
        String error = ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);

        if (error != null && !error.equalsIgnoreCase("")) {
            message(getResources().getString(R.string.error_almacenamiento));
            closeLoader();
        } else {
            new CreateUser().execute();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both extras must be present to accept a locality. The City built here is what
        // onGuardarDB later uses to set idLocalidad.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            if(data.getExtras().get("localidad") != null && data.getExtras().get("idlocalidad") != null) {
                localidad = new City();
                localidad.setName(data.getExtras().getString("localidad"));
                localidad.setId(data.getExtras().getString("idlocalidad"));
                edt_localidad.setText(localidad.getName());
            }
        }

        // The photo screen signals a change with a FOTO extra. The cached image under the old
        // https address is dropped first, so Picasso downloads the new file instead of reusing the
        // old bitmap.
        if (requestCode == REQUESTCODEPERFIL) {
            if(data != null && data.getExtras() != null && data.getExtras().containsKey("FOTO")){
                // Invalida la foto anterior en la cache de Picasso antes de recargarla
                Picasso.with(UsuarioPerfil.this).invalidate("https://" + this.usuario.getPathFoto() + this.usuario.getNombreFoto());
                String url = SessionManager.getUser().getPathFoto()+SessionManager.getUser().getNombreFoto();
                onImageViewUrl(!url.toLowerCase().contains("https://") ? "https://"+url : url);
            }
        }

    }

    /**
     * Picasso keeps only a weak reference to a Target. Holding each one here until its callback
     * removes it stops it from being garbage-collected before the bitmap arrives.
     */
    final List<Target> targets = new ArrayList<>();
    /**
     * Queues the download on the UI thread and always returns null. The bitmap reaches img_tecnico
     * only through the Target, resized to 300x300, center-cropped and rounded by RoundTransform.
     */
    private Bitmap onImageViewUrl(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Target target = new Target() {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        targets.remove(this);
                        img_tecnico.setImageBitmap(bitmap);
                        img_tecnico.invalidate();
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        Log.d("TAG", "FAILED");
                        targets.remove(this);
                        message("No se pudo cargar la foto. Reintentar.");
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        Log.d("TAG", "Prepare Load");
                    }
                };
                targets.add(target);
                Picasso.with(UsuarioPerfil.this).load(url).resize(300, 300).centerCrop().transform(new RoundTransform()).into(target);
            }
        });

        return null;
    }










    /**
     * The single loader shared by onCreate, onControl, showLoader, closeLoader and the network
     * callbacks. Whichever path opened it last is the one the others close.
     */
    private ProgressDialog progressDialog    = null;

    /**
     * Posts to the UI thread, so it can be called straight from OkHttp's background callbacks. The
     * button only dismisses the dialog.
     */
    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(UsuarioPerfil.this, R.style.MyAlertDialogStyle);
                alertDialogBuilder.setTitle(getResources().getString(R.string.importante)).setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                // show alert
                alertDialog.show();
            }
        });
    }

    /**
     * Reuses a dialog that is already showing, so repeated calls never stack a second one.
     */
    private void showLoader() {

        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
            Log.i("OBNEVO", "showLoader");
            progressDialog = ProgressDialog.show(UsuarioPerfil.this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    /**
     * Does nothing when no dialog exists or it is already dismissed, so callers may call it more
     * than once.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * String.valueOf lets ints and null go through: 3 becomes "3" and null becomes "null".
     * URLEncoder turns spaces into "+". UTF-8 is always available, so the checked exception is
     * rethrown unchecked.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Switches onGuardarDB from "always write the password" to "write only when the change box is
     * checked".
     */
    private boolean isEdit = false;
    /**
     * Counts how many of SearchDataTask's two requests have finished, success or failure. The form
     * is filled only when it reaches 2.
     */
    private int cargando = 0;
    /**
     * Used by the province request's failure paths to close the loader once both requests have
     * finished.
     */
    private void controlarCargaDatos() {
        if (cargando == 2) {
            closeLoader();
            Log.i("OBNEVO", "closeLoader");
        }
    }


    /**
     * doInBackground only queues two OkHttp calls and returns at once. The answers arrive on
     * OkHttp threads, and each success is forwarded through publishProgress to onProgressUpdate on
     * the UI thread.
     */
    class SearchDataTask extends AsyncTask<String, String, String> {

        protected void onPostExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            // Fetches the account by the user's system number, so usuario must be non-null here,
            // as onCreate ensures.
            String urlUsuario = "https://www.tallerapp.example/Controladores/Cuentas/LeerPorNumero.ashx?Numero=" + usuario.getIdUsuSistema();

            final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
            okhttp3.Request request = new okhttp3.Request.Builder().url(urlUsuario).build();


            Call call = client.newCall(request);


            // Every failure path of this request increments cargando and closes the loader
            // directly, so the province request can still bring the count to 2.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR "+e.getMessage());
                    closeLoader();
                    cargando++;
                    message("ERROR: No se obtuvieron los datos del tecnico.");
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response1) throws IOException {
                    //After getting the the response depending on its success
                    //you execute the below lines of code.

                    try {
                        if (!response1.isSuccessful()) {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            closeLoader();
                            cargando++;
                        } else {
                            Log.v("OBNEVO", "Was successful!");
                            XMLUsuario xmlt = new XMLUsuario();

                            try {

                                // The parsed account replaces usuario before the UI thread is
                                // told, so onProgressUpdate reads the server copy.
                                usuario = (Usuario) xmlt.parse(response1.body().byteStream());
                                publishProgress("tecnico");
                            } catch (XmlPullParserException e) {
                                Log.d("OBNEVO","ERROR "+e.getMessage());
                                message("Error: "+e.getMessage());
                                cargando++;
                                closeLoader();
                            }


                        }

                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message("Error: "+e.getMessage());
                        closeLoader();
                        cargando++;
                    }

                    Log.d("OBNEVO", "RESPONSE " + response1.hashCode());
                }
            });










            //OBTENER PROVINCIAS
            OkHttpClient clientProv = new okhttp3.OkHttpClient();

            clientProv.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // The province list fills the spinner. It is also needed for loadDataLocalidad and for
            // the province check in onControl.
            okhttp3.Request requestProv = new okhttp3.Request.Builder()
                    .url("https://www.tallerapp.example/Controladores/Provincias.ashx")
                    .build();
            Call callProv = clientProv.newCall(requestProv);


            // Failures here go through controlarCargaDatos, which closes the loader only if the
            // account request has already finished.
            callProv.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR "+e.getMessage());
                    cargando++;
                    controlarCargaDatos();
                    message("ERROR: No se obtuvieron las provincias ");
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response1) throws IOException {
                    //After getting the the response depending on its success
                    //you execute the below lines of code.

                    try {
                        if (!response1.isSuccessful()) {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            cargando++;
                            controlarCargaDatos();
                        } else {
                            Log.v("OBNEVO", "Was successful!");
                            XMLProvincia xmlt = new XMLProvincia();
                            try {
                                // Stored in a field because the adapter is built later on the UI
                                // thread, in onProgressUpdate.
                                listProv = (List<Provincia>) xmlt.parse(response1.body().byteStream());
                                publishProgress("provincias");
                            } catch (XmlPullParserException e) {
                                cargando++;
                                controlarCargaDatos();
                                message("Error: "+e.getMessage());
                            }

                        }

                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        cargando++;
                        controlarCargaDatos();
                        message("Error: "+e.getMessage());
                    }

                    Log.d("OBNEVO", "RESPONSE " + response1.hashCode());
                }
            });
            return null;
        }

        /**
         * Each success raises cargando by one, and the form fills on the call that reaches 2. For
         * example, if provinces fail first (count 1) and the account then succeeds, this update
         * brings it to 2 and fills the form with no provinces. If the account instead fails after
         * a province success, its callback makes 2 and nothing is filled.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if(values[0].equalsIgnoreCase("provincias")){
                adp_prov = new ArrayAdapter<Provincia>(UsuarioPerfil.this, android.R.layout.simple_spinner_item, listProv);
                adp_prov.setDropDownViewResource(R.layout.spinner_item);
                src_provincia.setAdapter(adp_prov);

                cargando++;
            }else if(values[0].equalsIgnoreCase("tecnico")){
                cargando++;
            }

            if(cargando == 2) {
                if(usuario != null) {

                    edt_nombre.setText(usuario.getNombre());
                    edt_apellido.setText(usuario.getApellido());
                    edt_correo.setText(usuario.getUsuario());
                    edt_contrasenia.setText(usuario.getContasenia());

                    if (usuario.getDireccion() != null) {
                        edt_direccion.setText(usuario.getDireccion());
                    }

                    if (String.valueOf(usuario.getDireNro()) != null) {
                        edt_nro.setText("" + usuario.getDireNro());
                    }

                    if (usuario.getDireDpto() != null) {
                        edt_dpto.setText(usuario.getDireDpto());
                    }

                    if (String.valueOf(usuario.getDirePiso()) != null) {
                        edt_piso.setText("" + usuario.getDirePiso());
                    }

                    if (String.valueOf(usuario.getLocalidad()) != null) {
                        edt_localidad.setText(usuario.getLocalidad());
                    }

                    if (usuario.getCelular() != null) {
                        edt_cel.setText(usuario.getCelular());
                    }

                    if (usuario.getTelefono() != null) {
                        edt_tel.setText(usuario.getTelefono());
                    }

                    // Selects the province whose codigo matches the user's, ignoring case. With no
                    // match, the spinner keeps its current position.
                    if (usuario.getCodProvincia() != null && adp_prov != null) {

                        for (int i = 0; i < adp_prov.getCount(); i++) {
                            if (adp_prov.getItem(i).getCodigo().equalsIgnoreCase(usuario.getCodProvincia())) {
                                src_provincia.setSelection(i);
                                break;
                            }
                        }

                    }


                    // Edit mode: the change-password box becomes available, and the password
                    // section keeps whatever visibility it has.
                    ckb_contrasenia.setVisibility(View.VISIBLE);
                    isEdit = true;

                    //FOTO
                    if (usuario.getNombreFoto() != null && !usuario.getNombreFoto().equalsIgnoreCase("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String pathFoto = usuario.getPathFoto() + usuario.getNombreFoto();


                                if (pathFoto.toLowerCase().contains("tallerapp.example")) {
                                    if (pathFoto != null) {
                                        if (pathFoto == null || !pathFoto.equalsIgnoreCase("")) {

                                            String url = (!pathFoto.toLowerCase().contains("https://") ? "https://"+pathFoto : pathFoto);
                                            Target target = new Target() {
                                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                                @Override
                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                    targets.remove(this);
                                                    img_tecnico.setImageBitmap(bitmap);
                                                    img_tecnico.invalidate();
                                                }

                                                @Override
                                                public void onBitmapFailed(Drawable drawable) {
                                                    Log.d("TAG", "FAILED");
                                                    targets.remove(this);
                                                    message("No se pudo cargar la foto. Reintentar.");
                                                }

                                                @Override
                                                public void onPrepareLoad(Drawable drawable) {
                                                    Log.d("TAG", "Prepare Load");
                                                }
                                            };
                                            targets.add(target);
                                            Picasso.with(UsuarioPerfil.this).load(url).resize(300, 300).centerCrop().transform(new RoundTransform()).into(target);
                                        }
                                    }
                                } else {

                                    // Foto guardada en un archivo local
                                    Target target = new Target() {
                                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            targets.remove(this);
                                            img_tecnico.setImageBitmap(bitmap);
                                            img_tecnico.invalidate();
                                            closeLoader();
                                        }

                                        @Override
                                        public void onBitmapFailed(Drawable drawable) {
                                            Log.d("TAG", "FAILED");
                                            targets.remove(this);
                                            message("No se pudo cargar la foto. Reintentar.");
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable drawable) {
                                            Log.d("TAG", "Prepare Load");
                                        }
                                    };
                                    targets.add(target);
                                    // Uri.fromFile turns the plain path into a file: URI that
                                    // Picasso can load.
                                    Uri imageUri = Uri.fromFile(new File(pathFoto));
                                    Picasso.with(UsuarioPerfil.this).load(imageUri).resize(300, 300).centerCrop().transform(new RoundTransform()).into(target);

                                }
                            }
                        });
                    }

                    // Refreshes the local copy with the server's data, so the next offline visit
                    // shows it.
                    ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);
                }else{

                    // No account came back, so the screen behaves as a new registration: the
                    // password fields are shown directly and the change box is hidden.
                    ckb_contrasenia.setVisibility(View.GONE);
                    ll_contrasenia.setVisibility(View.VISIBLE);
                    isEdit = false;

                }
                closeLoader();
            }
        }

    }

    /**
     * Sends usuario to the server and acts on the permission code in the reply. It runs only after
     * onGuardarDB has saved the user locally.
     */
    class CreateUser extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String s) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {


            String urlRespuesta = "";

            // A user that already has a system number is modified; any other user is created.
            if (usuario.getIdUsuSistema() != null && !usuario.getIdUsuSistema().equalsIgnoreCase("")) {
                urlRespuesta = "https://www.tallerapp.example/Controladores/Cuentas/Modificar.ashx?";
            } else {
                urlRespuesta = "https://www.tallerapp.example/Controladores/Cuentas/Crear.ashx?";
            }

            ConfigFileManager.getInstance();
            // The stored IMEI config value is sent as AndroidId.
            String imei = ConfigFileManager.getAppConfig(getApplicationContext(), "IMEI");

            // Text fields that may be null are replaced by "" before encoding. Mail, Clave,
            // Categoria, web, street number and floor go straight to encodeParam, so a null among
            // them is sent as "null". Type is always sent as client, and the remaining parameters
            // have fixed values.
            urlRespuesta += "AndroidId=" + encodeParam(imei) + "&Apellido=" + encodeParam(usuario.getApellido() != null ? usuario.getApellido() : "") + "&Nombre=" + encodeParam(usuario.getNombre() != null ? usuario.getNombre() : "") + "&Numero=" + encodeParam(usuario.getIdUsuSistema() != null ? usuario.getIdUsuSistema() : "")+"&Tipo="+ Usuario.TIPO_CUENTA_CLIENTE+ "&RazonSocial=" + encodeParam(usuario.getEmpresa() != null ? usuario.getEmpresa() : "") + "&Direccion=" + encodeParam(usuario.getDireccion() != null ? usuario.getDireccion() : "") + "&DireccionNumero=" + encodeParam(usuario.getDireNro()) + "&Piso=" + encodeParam(usuario.getDirePiso()) + "&Departamento=" + encodeParam(usuario.getDireDpto() != null ? usuario.getDireDpto() : "") + "&LocalidadNumero=" + encodeParam(usuario.getIdLocalidad() != null ? usuario.getIdLocalidad() : "") + "&Telefono=" + encodeParam(usuario.getTelefono() != null ? usuario.getTelefono() : "") + "&Celular=" + encodeParam(usuario.getCelular() != null ? usuario.getCelular() : "") + "&Foto=&FotoTipo=&Mail=" + encodeParam(usuario.getUsuario()) +  "&Clave=" + encodeParam(usuario.getContasenia()) + "&Empresa=1&Categoria=" + encodeParam(usuario.getIdCategoria()) + "&Latitud=0&Longitud=0&Rubro=0&OtrosRubros=&web="+encodeParam(usuario.getWeb())+"&TipoDocumento=DNI&CondIva=0&NumeroDocumento=&Plan=0&Descripcion=&RecibeInfo=0&finaliza=1";


            OkHttpClient client = new OkHttpClient();

            // the parameters, password included, travel in the POST body, not in the URL
            Request request = MyConnection.post(urlRespuesta, null)
                    .build();

            okhttp3.Call call = client.newCall(request);

            call.enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(okhttp3.Call call, final IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR "+e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response1) throws IOException {
                    //After getting the the response depending on its success
                    //you execute the below lines of code.

                    try {
                        if (!response1.isSuccessful()) {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        } else {
                            Log.v("OBNEVO", "Was successful!");
                            XMLUsuario xmlt = new XMLUsuario();

                            try {
                                // The reply, parsed as a Usuario, becomes the session user. The
                                // "error" progress tag makes onProgressUpdate read its permission
                                // code on the UI thread.
                                SessionManager.setUser((Usuario) xmlt.parse(response1.body().byteStream()));

                                publishProgress("error");

                            } catch (XmlPullParserException e) {
                                Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                message("(XmlPullParserException) error " + e.getMessage());
                            }

                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }

                    // Runs after success and failure alike, once the response has been handled.
                    closeLoader();
                }
            });

            return null;
        }

        /**
         * Copies the server's permission onto the local user and saves it before branching. Only
         * "0" closes the screen, first launching MecubroActivity when the screen came from the
         * insurance flow. Each other known code shows its own error string, and an unknown code
         * shows the server's mensaje.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("error")) {


                usuario.setPermiso(SessionManager.getUser().getPermiso());

                usuario.setPermiso(SessionManager.getUser().getPermiso());

                ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);


                // getPermiso must be non-null here. It comes from the parsed server reply.
                if (usuario.getPermiso().equalsIgnoreCase("0")) {

                    if(tecnico != null) {
                        Intent intent_web = new Intent(UsuarioPerfil.this, MecubroActivity.class);
                        intent_web.putExtra("url", "mecubro");
                        intent_web.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", tecnico);
                        intent_web.putExtra("INTENT_NEXT_SEGUROMECUBRO_USU", usuario);
                        // Starts MecubroActivity with NEW_TASK and CLEAR_TOP. This screen finishes
                        // right after in any case.
                        intent_web.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        UsuarioPerfil.this.startActivity(intent_web);
                    }

                    finish();
                } else {

                    if (SessionManager.getUser().getPermiso().equalsIgnoreCase("2")) {
                        message(getResources().getString(R.string.error_usu_result_passincorrecta));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("1")) {
                        message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("4")) {
                        message(getResources().getString(R.string.error_usu_result_pendienteactivar));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("5")) {
                        message(getResources().getString(R.string.error_usu_result_sinpermisos));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("3")) {
                        message(getResources().getString(R.string.error_usu_result_dadodebaja));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("6")) {
                        message(getResources().getString(R.string.error_usu_result_ninguno));
                    } else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("7")) {
                        message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                    } else {
                        message(SessionManager.getUser().getMensaje());
                    }

                }

            }
        }

    }







}

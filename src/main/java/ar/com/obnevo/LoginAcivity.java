/*
 * Drives the sign-in screen for two kinds of account, clients and technicians, and offers a second
 * path through Facebook for clients. With email and password, LoginUser posts the credentials and
 * parses the XML reply into a Usuario or a Tecnico, depending on tipo. onGuardarDB then checks the
 * permiso code and saves the account locally, registers the push key and opens the next screen. On
 * the Facebook path the Graph profile fills the usuario field and CreateUsuario registers it on
 * the server. When that succeeds, Picasso downloads the profile picture into mImageBitmap and
 * FotoPerfilTask uploads it before the activity finishes. The fields tipo, next_activity, usuario,
 * mImageBitmap and progressDialog are shared by UI callbacks and by OkHttp callbacks that run off
 * the main thread.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerPush;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.AdministracionUsuario;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.ImagenUtils;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLTecnico;
import ar.com.obnevo.xml.XMLUsuario;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Network replies arrive on OkHttp threads, so every dialog these callbacks show goes through
 * message or messageIrMecubro, which post to the UI thread.
 */
public class LoginAcivity extends Activity {

    private EditText edt_correo;
    private EditText edt_contrasenia;
    /**
     * Created in onCreate; it receives results only because onActivityResult forwards them to it.
     */
    CallbackManager callbackManager;

    /**
     * Stays -1 unless the LOGIN extra was present. It selects the XML parser in LoginUser and must
     * match the account type the server returns, or onGuardarDB rejects the login.
     */
    private int tipo = -1;
    /**
     * Set only when the INTENT_NEXT_PUNTUAR extra carries COMENTARIO_TECNICO_ID; when non-null,
     * the login or registration flow forwards it to the rating screen.
     */
    private String idtecnico = null;
    private String nomTecnico = null;
    /**
     * Holds 0 when no follow-up screen was requested; otherwise it holds one of the three
     * constants below, as chosen in onCreate.
     */
    private int next_activity = 0;
    private final int next_puntuar = 1;
    private final int next_descuento = 2;
    private final int next_seguromecubro = 3;
    /**
     * Built by getFacebookData and then read by CreateUsuario, onProgressUpdate, armarXmlFoto and
     * FotoPerfilTask, in that order.
     */
    private Usuario usuario;
    /**
     * A single reference that each show replaces. It is dismissed from UI code and from network
     * callbacks, so dismissing it only affects the most recently shown dialog.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Taken from the serializable "mecubro" extra; it is null when that extra is absent.
     */
    private Tecnico tecnicoseg;
    /**
     * Written by the Picasso target and read by armarXmlFoto; while it is null, no photo upload is
     * built.
     */
    private Bitmap mImageBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which Android enforces with an
        // exception, so the order of these lines matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_iniciarsesion);
        setTitle("");
        LinearLayout btnIniciarSesion = (LinearLayout) findViewById(R.id.btn_iniciarsession);
        LinearLayout btnRegistrar = (LinearLayout) findViewById(R.id.btn_registrar);
        edt_correo = (EditText) findViewById(R.id.edt_correo);
        edt_contrasenia = (EditText) findViewById(R.id.edt_contrasenia);
        TextView txv_recuperarcontra = (TextView) findViewById(R.id.txv_recuperarcontra);
        txv_recuperarcontra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                obtenerContasenia();
            }
        });
        btnIniciarSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onGuardar();
            }
        });
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextActivity();
            }
        });

        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

        // "LOGIN_USER" selects client mode; any other LOGIN value selects technician mode and
        // hides the Facebook button. With no LOGIN extra, tipo stays -1.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("LOGIN")) {
            if (getIntent().getExtras().get("LOGIN").toString().equals("LOGIN_USER")) {
                tipo = Usuario.TIPO_CUENTA_CLIENTE;
                // Prefills the email from the account already stored on the device, if there is
                // one.
                Usuario us = ManagerUsuarios.getInstance().getUsuarioApp();
                if (us != null)
                    edt_correo.setText(us.getUsuario());
                // The three follow-up extras are tested in this order and the first one present
                // wins. Example: an intent carrying both INTENT_NEXT_DESCUENTO and
                // INTENT_NEXT_SEGUROMECUBRO sets next_activity to next_descuento (2).
                if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_PUNTUAR")) {
                    if (getIntent().getExtras().containsKey("COMENTARIO_TECNICO_NOM"))
                        nomTecnico = getIntent().getExtras().getString("COMENTARIO_TECNICO_NOM");
                    if (getIntent().getExtras().containsKey("COMENTARIO_TECNICO_ID"))
                        idtecnico = getIntent().getExtras().getString("COMENTARIO_TECNICO_ID");
                    next_activity = next_puntuar;
                } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_DESCUENTO")) {
                    next_activity = next_descuento;
                } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_SEGUROMECUBRO")) {
                    next_activity = next_seguromecubro;
                    // getSerializable returns null when "mecubro" is missing, so tecnicoseg may be
                    // forwarded as null later.
                    tecnicoseg = (Tecnico) getIntent().getExtras().getSerializable("mecubro");
                }
            }
            else {
                loginButton.setVisibility(View.GONE);
                tipo = Usuario.TIPO_CUENTA_TECNICO;
                Tecnico us = ManagerTecnico.getInstance().getTecnicoApp();
                if (us != null)
                    edt_correo.setText(us.getUsuario());
            }
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INTENT_NEXT_PUNTUAR")) {
        }
        // Requesting the email permission is what lets the Graph reply below include the email
        // field that getFacebookData copies into usuario.
        loginButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Shown until CreateUsuario's network callback calls closeLoader.
                progressDialog = new ProgressDialog(LoginAcivity.this);
                progressDialog.setMessage("Procesando datos...");
                progressDialog.show();
                // Fetches the signed-in user's own profile asynchronously with the token from the
                // login result; onCompleted receives the JSON.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.i("LoginActivity", response.toString());
                                // Get facebook data from login
                                getFacebookData(object);
                                // getFacebookData must run first, because CreateUsuario reads the
                                // usuario field it creates.
                                new CreateUsuario().execute();
                            }
                        });
                Bundle parameters = new Bundle();
                // Only the fields named here come back in the JSON; getFacebookData guards each
                // optional one with has().
                parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
                request.setParameters(parameters);
                request.executeAsync();
            }
            @Override
            public void onCancel() {
                mostrarMensaje("cancelado");
            }
            @Override
            public void onError(FacebookException exception) {
                mostrarMensaje(exception.getMessage());
            }
        });
    }

    /**
     * Only writes to the log; the user sees nothing on cancel or error.
     */
    public void mostrarMensaje(String cadena){
        Log.i("FACEBOOk",cadena);
    }


    /**
     Obtener información de facebook
     */
    private Bundle getFacebookData(JSONObject object) {
        // A new Usuario replaces any previous one on every call. The Bundle mirrors the same
        // values but nothing here uses it, and a null return on bad JSON or a bad URL still leaves
        // this new, partly filled usuario in place.
        usuario = new Usuario();
        try {
            Bundle bundle = new Bundle();
            String id;
                // getString throws JSONException when "id" is absent, which sends control to the
                // catch block and returns null.
                id = object.getString("id");
                try {
                    // The logged URL asks for a 200x150 picture, while the path stored on usuario
                    // asks for 200x200. The stored path is the one imageDownload loads later.
                    URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
                    Log.i("profile_pic", profile_pic + "");
                    bundle.putString("profile_pic", profile_pic.toString());
                    usuario.setPathFoto("https://graph.facebook.com/" + id + "/picture?width=200&height=200");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                bundle.putString("idFacebook", id);
                usuario.setFacebookid(id);

            if (object.has("first_name")) {
                bundle.putString("first_name", object.getString("first_name"));
                usuario.setNombre(object.getString("first_name"));
            }
            if (object.has("last_name")) {
                bundle.putString("last_name", object.getString("last_name"));
                usuario.setApellido(object.getString("last_name"));
            }
            if (object.has("email")) {
                bundle.putString("email", object.getString("email"));
                // The Facebook email fills both the user name and the password field of usuario.
                usuario.setUsuario(object.getString("email"));
                usuario.setContasenia(object.getString("email"));
            }
            if (object.has("gender"))
                bundle.putString("gender", object.getString("gender"));
            if (object.has("birthday"))
                bundle.putString("birthday", object.getString("birthday"));
            // location arrives as a nested object. If it has no "name", getString throws and the
            // whole method returns null.
            if (object.has("location"))
                bundle.putString("location", object.getJSONObject("location").getString("name"));

            return bundle;
        }
        catch(JSONException e) {
            Log.d("FACEBOOK","Error parsing JSON");
            return null;
        }
    }

    /**
     * Login usuario
     */
    private void onGuardar() {
        // Passes the email and password, in that order, to LoginUser, which reads them as
        // parametros[0] and parametros[1].
        if (onControl()) {
            new LoginAcivity.LoginUser().execute(edt_correo.getText().toString(), edt_contrasenia.getText().toString());
        }
        else
            progressDialog.dismiss();

        progressDialog.dismiss();
    }

    /**
     * Marks each empty field with an inline error and returns false if any field is empty. In
     * either case it shows the progress dialog before returning.
     */
    private boolean onControl() {
        boolean es_validado = true;
        if (edt_correo.getText().toString().equalsIgnoreCase("")) {
            es_validado = false;
            String regexString = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";
            Pattern pEmail = Pattern.compile(regexString);
            Matcher mEmail = pEmail.matcher(edt_correo.getText().toString());
            if (! mEmail.find())
                edt_correo.setError(Html.fromHtml("<font color='white'>El campo no cumple con el formato de email.</font>"));
            else
                edt_correo.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        if (edt_contrasenia.getText().toString().equalsIgnoreCase("")) {
            es_validado = false;
            // setError receives HTML so that the message renders in white on this layout.
            edt_contrasenia.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
        }
        // The dialog is shown whatever the validation result; onGuardar dismisses it on the
        // failure path.
        progressDialog  = ProgressDialog.show(LoginAcivity.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
        return es_validado;
    }

    /**
     * Runs on the OkHttp callback thread with the parsed reply. It accepts the reply only when the
     * returned account type equals tipo, and then acts on the server's permiso code.
     */
    private void onGuardarDB(String valor, Usuario usuarioDatos, Tecnico tecnicoDatos) {
        boolean es_valido = false;
        String permiso = "";
        // A client screen accepts only a client reply and a technician screen only a technician
        // reply. With tipo -1, neither branch matches and the login is rejected.
        if (tipo == Usuario.TIPO_CUENTA_CLIENTE && usuarioDatos != null && usuarioDatos.getTipo() == Usuario.TIPO_CUENTA_CLIENTE) {
            permiso = usuarioDatos.getPermiso();
            es_valido = true;
        }
        else if (tipo == Usuario.TIPO_CUENTA_TECNICO && tecnicoDatos != null && tecnicoDatos.getTipo() == Usuario.TIPO_CUENTA_TECNICO) {
            permiso = tecnicoDatos.getPermiso();
            es_valido = true;
        }
        if (es_valido) {
            String res = "";
            // Local saving, session setup and push registration happen only when the server
            // supplied an id. The typed credentials overwrite those in the reply, and the id is
            // reset to 0 before guardarUsuarioDB.
            if (tipo == Usuario.TIPO_CUENTA_CLIENTE && usuarioDatos != null && usuarioDatos.getIdUsuSistema() != null) {
                usuarioDatos.setUsuario(edt_correo.getText().toString());
                usuarioDatos.setContasenia(edt_contrasenia.getText().toString());
                usuarioDatos.setId(0);
                res = ManagerUsuarios.getInstance().guardarUsuarioDB(usuarioDatos);
                SessionManager.setUserId(getApplicationContext(), usuarioDatos.getIdUsuSistema() + "");
                SessionManager.setUser(usuarioDatos);
                ConfigFileManager.getInstance();
                // The IMEI comes from the app configuration and is sent with the server-side user
                // id so that push messages can reach this device.
                String imei = ConfigFileManager.getAppConfig(getApplicationContext(), "IMEI");
                new ManagerPush().enviarClavePush(imei, usuarioDatos.getIdUsuSistema());
            }
            else if (tipo == Usuario.TIPO_CUENTA_TECNICO && tecnicoDatos != null && tecnicoDatos.getIdUsuSistema() != null) {
                tecnicoDatos.setUsuario(edt_correo.getText().toString());
                tecnicoDatos.setContasenia(edt_contrasenia.getText().toString());
                tecnicoDatos.setId(0);
                res = ManagerTecnico.getInstance().guardarUsuarioDB(tecnicoDatos);
                SessionManager.setTecnico(tecnicoDatos);
                ConfigFileManager.getInstance();
                String imei = ConfigFileManager.getAppConfig(getApplicationContext(), "IMEI");
                new ManagerPush().enviarClavePush(imei, tecnicoDatos.getIdUsuSistema());
            }
            // Codes "0" and "8" are the only ones that leave this screen. Each of the other listed
            // codes shows its own string resource, and a code not listed here (for example "7")
            // shows nothing.
            if (permiso.equalsIgnoreCase("0")) {
                progressDialog.dismiss();
                Intent intent = null;
                // A non-empty string from guardarUsuarioDB is shown instead of navigating, so the
                // user stays on this screen.
                if (res != null && !res.equalsIgnoreCase(""))
                    message(res);
                else {
                    if (tipo == Usuario.TIPO_CUENTA_CLIENTE) {
                        if (next_activity == next_puntuar) {
                            if (idtecnico != null) {
                                intent = new Intent(LoginAcivity.this, ComentarioActivity.class);
                                intent.putExtra("INTENT_NEXT_PUNTUAR", "1");
                                intent.putExtra("COMENTARIO_TECNICO_NOM", nomTecnico);
                                intent.putExtra("COMENTARIO_TECNICO_ID", idtecnico);
                            }
                            else
                                intent = new Intent(LoginAcivity.this, UsuarioPerfil.class);
                        }
                        else if (next_activity == next_descuento) {
                            // Finishes without starting anything, which returns to whichever
                            // screen launched the login.
                            finish();
                        }
                        else if (next_activity == next_seguromecubro) {
                            // Insurance needs province, phone and address to be non-null.
                            // Otherwise no intent is made and a dialog offers a shortcut to the
                            // profile.
                            if (usuarioDatos.getCodProvincia() != null && usuarioDatos.getCelular() != null && usuarioDatos.getDireccion() != null) {
                                intent = new Intent(LoginAcivity.this, MecubroActivity.class);
                                intent.putExtra("url", "mecubro");
                                intent.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", tecnicoseg);
                                intent.putExtra("INTENT_NEXT_SEGUROMECUBRO_USU", usuarioDatos);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }
                            else
                                messageIrMecubro("Debe completar los datos de su perfil antes de contratar el seguro.", tecnicoseg);
                        }
                        else
                            intent = new Intent(LoginAcivity.this, UsuarioPerfil.class);
                    }
                    else {
                        // Technician logins always go to the same screen; next_activity only
                        // affects clients.
                        intent = new Intent(LoginAcivity.this, ProfesionalOpiones.class);
                    }
                    // intent stays null for the discount case and for the incomplete-profile case,
                    // so this block neither starts a screen nor finishes.
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            else if (permiso.equalsIgnoreCase("2")) {
                message(getResources().getString(R.string.error_usu_result_passincorrecta));
            }
            else if (permiso.equalsIgnoreCase("1")) {
                message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
            }
            else if (permiso.equalsIgnoreCase("4")) {
                message(getResources().getString(R.string.error_usu_result_pendienteactivar));
            }
            else if (permiso.equalsIgnoreCase("5")) {
                message(getResources().getString(R.string.error_usu_result_sinpermisos));
            }
            else if (permiso.equalsIgnoreCase("3")) {
                message(getResources().getString(R.string.error_usu_result_dadodebaja));
            }
            else if (permiso.equalsIgnoreCase("6")) {
                message(getResources().getString(R.string.error_usu_result_ninguno));
            }
            else if (permiso.equalsIgnoreCase("8")) {
                Intent intent = new Intent(LoginAcivity.this, TecnicoRegistracion3.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        else {
            // Reached when the reply was null or of the wrong account type for this screen.
            message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
        }
    }

    /**
     * Handles the register button. Clients go to client registration, keeping the rating extras
     * when idtecnico is set. Every other tipo, -1 included, follows the technician path, which
     * depends on the technician stored on the device.
     */
    private void nextActivity() {
        Intent intent = null;
        if (tipo == Usuario.TIPO_CUENTA_CLIENTE) {
            intent = new Intent(this, UsuarioRegistracion.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (idtecnico != null) {
                intent.putExtra("INTENT_NEXT_PUNTUAR", "1");
                intent.putExtra("COMENTARIO_TECNICO_NOM", nomTecnico);
                intent.putExtra("COMENTARIO_TECNICO_ID", idtecnico);
            }
            startActivity(intent);
            finish();
        }
        else {
            Tecnico tec = ManagerTecnico.getInstance().getTecnicoApp();
            if (tec == null) {
                intent = new Intent(this, TecnicoRegistracion1.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (tec.getPermiso().equalsIgnoreCase("2")) {
                ManagerTecnico.getInstance().deleteAllUsuario();
                intent = new Intent(this, TecnicoRegistracion1.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else {
                intent = new Intent(this, TecnicoRegistracion3.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Opens password recovery and closes this screen, so Back does not return here.
     */
    private void obtenerContasenia() {
        Intent intent = new Intent(this, LoginRecuperarContrasenia.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook LoginButton delivers its result through this activity's result, so without
        // this call none of the FacebookCallback methods would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * doInBackground only enqueues the request and returns null at once. The reply is handled
     * later in OkHttp's callback, so onPostExecute runs before any response arrives.
     */
    class LoginUser extends AsyncTask<String, String, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... parametros) {
            // The credentials travel in the POST body, not in the URL that servers and proxies log.
            RequestBody credenciales = new FormBody.Builder()
                    .add("usuario", parametros[0])
                    .add("clave", parametros[1])
                    .build();
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url("https://www.reparaciones.example/Controladores/Cuentas/Validar.ashx").post(credenciales).build();
            // enqueue runs the call on OkHttp's own thread; onFailure or onResponse fires exactly
            // once.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message(getResources().getString(R.string.msj_errornocontrolado));
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    try {
                        if (response.isSuccessful()) {
                            // The client parser returns a single Usuario, while the technician
                            // parser returns a list from which the first entry becomes the session
                            // technician. With an empty list, get(0) throws
                            // IndexOutOfBoundsException, which the IOException catch here does not
                            // handle.
                            if (tipo == Usuario.TIPO_CUENTA_CLIENTE) {
                                Log.v("OBNEVO", "Was successful!");
                                try {
                                    XMLUsuario xmlUsuario = new XMLUsuario();
                                    Usuario usuario = (Usuario) xmlUsuario.parse(response.body().byteStream());
                                    onGuardarDB(null, usuario, null);
                                    // Logs the action with the session user's id, or "0" when
                                    // there is no session user, using fixed Accion and Pantalla
                                    // values that differ between the client and technician
                                    // branches.
                                    new ManagerBitacoraServer().sendAcciones("&Usuario="+ (SessionManager.getUser()!=null?SessionManager.getUser().getIdUsuSistema():"0") + "&Accion=" +  "1"  +  "&Pantalla=" + "115"  +  "&Observacion=facebook"  );
                                }
                                catch (XmlPullParserException e) {
                                    Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                }
                            }
                            else if (tipo == Usuario.TIPO_CUENTA_TECNICO) {
                                XMLTecnico xmlTecnico = new XMLTecnico();
                                try {
                                    List<Tecnico> lst = (List<Tecnico>) xmlTecnico.parse(response.body().byteStream());
                                    SessionManager.setTecnico(lst.get(0));
                                    onGuardarDB(null, null, SessionManager.getTecnico());
                                    new ManagerBitacoraServer().sendAcciones("&Usuario="+ (SessionManager.getTecnico()!=null?SessionManager.getTecnico().getIdUsuSistema():"0") + "&Accion=" +  "1"  +  "&Pantalla=" + "114"  +  "&Observacion=facebook"  );
                                } catch (XmlPullParserException e) {
                                    Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                    message("(XmlPullParserException) error " + e.getMessage());
                                }
                            }
                        }
                        else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
        }
    }

    /**
     * Callers include OkHttp threads, so the dialog is built inside runOnUiThread. The OK button
     * only closes it.
     */
    private void message(final String men){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginAcivity.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante)).setMessage(men).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * The neutral button opens the profile screen and carries the selected technician along. This
     * activity is not finished, so it stays on the back stack.
     */
    private void messageIrMecubro(final String men, final Tecnico seleccionado){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginAcivity.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante)).setMessage(men).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNeutralButton(getResources().getString(R.string.irperfil), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(LoginAcivity.this, UsuarioPerfil.class);
                        intent.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", seleccionado);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                    }
                });
                builder.create().show();
            }
        });

    }

    /**
     * Registers the Facebook user built by getFacebookData. On a successful parse it stores the
     * server's reply as the session user and calls publishProgress, which makes AsyncTask run
     * onProgressUpdate on the main thread.
     */
    class CreateUsuario extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // The request URL is built entirely by AdministracionUsuario from usuario.
            // MyConnection.post receives no extra body here.
            String url = AdministracionUsuario.armarCrearDatos(getApplicationContext(), usuario, "app");
            OkHttpClient client = new OkHttpClient();
            Request request = MyConnection.post(url, null).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR " + e.getMessage());
                    closeLoader();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLUsuario xmlUsuario = new XMLUsuario();
                            try {
                                SessionManager.setUser((Usuario) xmlUsuario.parse(response.body().byteStream()));
                                // The "error" token is simply the value onProgressUpdate checks
                                // for; it is sent only after a successful parse.
                                publishProgress("error");
                            }
                            catch (XmlPullParserException e) {
                                Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                message("(XmlPullParserException) error " + e.getMessage());
                            }
                        }
                        else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    }
                    catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    // Closes the dialog opened in the Facebook onSuccess after every response
                    // path, including this one, that does not end in an IOException.
                    closeLoader();
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Any value other than "error" is ignored.
            if (values[0].equalsIgnoreCase("error")) {
                ConfigFileManager.getInstance();
                String imei = ConfigFileManager.getAppConfig(LoginAcivity.this.getApplicationContext(), "IMEI");
                new ManagerPush().enviarClavePush(imei, SessionManager.getUser().getIdUsuSistema());
                // Copies the server's permiso and id into the local usuario. The local save below
                // needs them, and armarXmlFoto later uses the id as the photo's owner number.
                usuario.setPermiso(SessionManager.getUser().getPermiso());
                usuario.setIdUsuSistema(SessionManager.getUser().getIdUsuSistema());
                ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);
                new ManagerBitacoraServer().sendAcciones("&Usuario="+ (SessionManager.getUser()!=null?SessionManager.getUser().getIdUsuSistema():"0") + "&Accion=" +  "4"  +  "&Pantalla=" + "115"  +  "&Observacion=facebook"  );
                // Only permiso "0" continues to the picture download and upload. Any other code
                // logs out of Facebook so the button resets, then shows the matching message. An
                // unknown code shows the server's own mensaje text.
                if (usuario.getPermiso().equalsIgnoreCase("0")) {
                    imageDownload(LoginAcivity.this, usuario.getPathFoto());
                }
                else
                {
                    LoginManager.getInstance().logOut();
                    if (SessionManager.getUser().getPermiso().equalsIgnoreCase("2"))
                        message(getResources().getString(R.string.error_usu_result_passincorrecta));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("1"))
                        message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("4"))
                        message(getResources().getString(R.string.error_usu_result_pendienteactivar));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("5"))
                        message(getResources().getString(R.string.error_usu_result_sinpermisos));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("3"))
                        message(getResources().getString(R.string.error_usu_result_dadodebaja));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("6"))
                        message(getResources().getString(R.string.error_usu_result_ninguno));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("7"))
                        message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                    else if (SessionManager.getUser().getPermiso().equalsIgnoreCase("8"))
                        message(getResources().getString(R.string.error_usu_result_registronofinaliz));
                    else
                        message(SessionManager.getUser().getMensaje());
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Returns null when no bitmap has loaded. Otherwise it returns a one-user XML document holding
     * the server id (empty when usuario is null), the bitmap as Base64, the file name
     * "<facebookid>.jpg" and the JPEG content type.
     */
    public StringBuffer armarXmlFoto() {
        if (mImageBitmap == null)
            return null;
        String numero = usuario!=null?usuario.getIdUsuSistema():"";
        StringBuffer sb = new StringBuffer("");
        sb
                .append("<Usuarios>")
                .append("<Usuario>")
                .append("<Numero>" + numero + "</Numero>")
                .append("<Foto>").append(ImagenUtils.bitmapToBase64(mImageBitmap)).append("</Foto>")
                .append("<FotoNombre>"+usuario.getFacebookid()+".jpg</FotoNombre>")
                .append("<FotoTipo>image/jpeg</FotoTipo>")
                .append("<AndroidRuta>https://graph.facebook.com/</AndroidRuta>")
                .append("<Borrado>false</Borrado>")
                .append("</Usuario>")
                .append("</Usuarios>");
        return sb;
    }

    /**
     * Sends the photo XML as one form field named xml. On a successful reply it saves usuario
     * locally and in the session, returns RESULT_OK with a FOTO extra and finishes the activity.
     */
    class FotoPerfilTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
            StringBuffer xml = armarXmlFoto();
            if (xml != null) {
                // Uri.encode percent-encodes the whole XML so that markup and Base64 characters
                // survive the form encoding. Example: "<Usuarios>" is sent as "%3CUsuarios%3E".
                RequestBody body = RequestBody.create(MEDIA_TYPE_FORM, "xml=" + Uri.encode(xml.toString()));
                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.newBuilder()
                        .connectTimeout(100, TimeUnit.SECONDS)
                        .writeTimeout(100, TimeUnit.SECONDS)
                        .readTimeout(100, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .url("https://www.reparaciones.example/Controladores/Cuentas/FotoDePerfil.ashx")
                        .post(body)
                        .build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("OBNEVO", "ERROR " + e.getMessage());
                        closeLoader();
                        message("ERROR: No se pudo enviar la foto. Volver a intentar. ");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!"+ response.body().string());
                            Intent intent = new Intent();
                            // The FOTO extra is added only when usuario exists. RESULT_OK is set
                            // either way.
                            if (usuario != null) {
                                ManagerUsuarios.getInstance().guardarUsuarioDB(usuario);
                                SessionManager.setUser(usuario);
                                intent.putExtra("FOTO", "FOTO_USER");
                            }
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                        Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                        closeLoader();
                    }
                });
            }
            else {
                // Reached when mImageBitmap is still null at the time the task runs.
                closeLoader();
                message("ERROR: No se pudo obtener la foto. Volver a intentar. ");
            }
            return null;
        }

        protected void onPostExecute() {

        }
    }

    /**
     * Creates a new dialog only when none is showing, so repeated calls do not stack dialogs.
     */
    private void showLoader() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.i("OBNEVO","showLoader");
            progressDialog  = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
        else {
            Log.i("OBNEVO","progressDialog != null && progressDialog.isShowing()");
        }
    }

    /**
     * The null and isShowing checks let this run more than once, from any of the callbacks that
     * call it.
     */
    private void closeLoader() {
        Log.i("OBNEVO","closeLoader");
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Picasso loads the URL asynchronously and delivers the result to the Target built for it.
     */
    public void imageDownload(Context ctx, String url){
        Picasso.with(ctx)
                .load(url)
                .into(getTarget(url));
    }

    // Receives the downloaded profile picture and uploads it
    private Target getTarget(final String url){
        return new Target(){
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from){
                // The bitmap must be stored before the task starts, because armarXmlFoto reads it
                // from the field rather than from a parameter.
                mImageBitmap = bitmap;
                new FotoPerfilTask().execute();


            }
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}

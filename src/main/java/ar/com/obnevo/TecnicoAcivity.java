/*
 * Shows one technician's public profile and lets the viewer contact, rate, share or insure them.
 * onCreate reads the technician number from the launching intent, shows a loader and starts
 * SearchTecnicoTask. That task fetches and parses the profile over OkHttp, stores it in the shared
 * tecnico field and publishes progress; on the main thread this fills the views and starts
 * ComentariosTecnicosTask. That second task loads the reviews into the shared list field, and
 * updateList turns them into rows. Click handlers wait for tecnico to be set, and most branch on
 * the session user's permiso to open a feature screen or the login screen.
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
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ShareCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.RoundTransform;
import ar.com.obnevo.xml.XMLComentarios;
import ar.com.obnevo.xml.XMLTecnico;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class TecnicoAcivity extends Activity{

    /**
     * numTecnico is the key both server queries send; it stays null when the intent has no "id"
     * extra, and then no fetch runs. presupuesto keeps its empty default unless the intent carries
     * one.
     */
    private String numTecnico, presupuesto = "";

    private TextView edt_nombre, edt_cargo, edt_puntaje, edt_direccion, edt_tel, edt_cel, edt_mail, edt_web, edt_descripcion,txv_aseguradora, lbl_matricula,lbl_descuento, titulo;
    /**
     * Number of discounts taken from the intent extra; it stays 0 when the extra is absent. A
     * value of 0 or less keeps the discount row hidden and makes onDescuentosProfesional do
     * nothing.
     */
    private int cantDesc;
    private LinearLayout ll_comentario, ll_seguro, ll_seguromecubro,ll_matricula,lista_comentarios;
    /**
     * Stays null until the profile request succeeds with at least one non-null entry, so every
     * click handler checks it before use.
     */
    private Tecnico tecnico;
    private Button btn_mecubro;
    private RatingBar ratingtecnicos = null;
    private ImageView img_tecnico;
    /**
     * Written by the reviews callback on an OkHttp thread, then read by updateList once
     * onProgressUpdate runs on the main thread.
     */
    private List<Presupuesto> list;

    private ProgressDialog progressDialog = null;
    /**
     * Request code passed when opening the full-size profile photo.
     */
    public static int REQUESTCODEPERFIL = 333;
    /**
     * Picasso keeps only weak references to a Target, so each pending one is held here until its
     * callback removes it; otherwise it could be collected before the image arrives.
     */
    final List<Target> targets = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tecnico);
        getActionBar().setIcon(R.drawable.ico);

        titulo = (TextView) findViewById(R.id.titulo);
        edt_nombre = (TextView) findViewById(R.id.nombre);
        edt_cargo = (TextView) findViewById(R.id.cargo);
        edt_puntaje = (TextView) findViewById(R.id.puntaje);
        edt_direccion = (TextView) findViewById(R.id.direccion);
        edt_tel = (TextView) findViewById(R.id.tel);
        edt_cel = (TextView) findViewById(R.id.cel);
        edt_web = (TextView) findViewById(R.id.web);
        edt_mail = (TextView) findViewById(R.id.mail);
        edt_descripcion = (TextView) findViewById(R.id.descripcion);
        lbl_matricula = (TextView) findViewById(R.id.lbl_matricula);
        txv_aseguradora = (TextView) findViewById(R.id.txv_aseguradora);
        ll_comentario = (LinearLayout) findViewById(R.id.ll_comentario);
        ll_seguro = (LinearLayout) findViewById(R.id.ll_seguro);
        ll_matricula = (LinearLayout) findViewById(R.id.ll_matricula);
        lista_comentarios = (LinearLayout) findViewById(R.id.lista_comentarios);
        lbl_descuento = (TextView) findViewById(R.id.lbl_descuento);
        btn_mecubro = (Button) findViewById(R.id.btn_mecubro);
        // The same guard appears in all four click handlers because the views are clickable before
        // the asynchronous profile load has set tecnico.
        btn_mecubro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tecnico != null ) {
                    onMeCubro(tecnico);
                }
            }
        });
        LinearLayout ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tecnico != null ) {
                    compartirPerfil();
                }
            }
        });

        ratingtecnicos = (RatingBar) findViewById(R.id.ratingtecnicos);
        LinearLayout btn_comentar = (LinearLayout) findViewById(R.id.btn_comentar);
        btn_comentar.setVisibility(View.VISIBLE);
        btn_comentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tecnico != null ) {
                    onPuntuarProfesional();
                }
            }
        });

        img_tecnico     = (ImageView)findViewById(R.id.img_tecnico);
        img_tecnico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tecnico != null ) {
                    openFotoPerfil();
                }
            }
        });

        // Extras are read in this order: the discount count first, then the technician id, which
        // also decides whether the fetch runs.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("DESCUENTO_TECNICO_CANT")) {
            cantDesc = getIntent().getExtras().getInt("DESCUENTO_TECNICO_CANT");
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("id")) {
            numTecnico = getIntent().getExtras().getString("id");
            // A "presupuesto" extra marks a visit tied to a budget; only then is the rating bar
            // enabled and the comment area shown.
            if (getIntent().getExtras().getString("presupuesto") != null) {
                presupuesto = getIntent().getExtras().getString("presupuesto");
                ratingtecnicos.setEnabled(true);
                ll_comentario.setVisibility(View.VISIBLE);
                if (getIntent().getExtras().getString("estado").equalsIgnoreCase("FI"))
                    ;
            }
            // The loader is shown only when a fetch really starts; SearchTecnicoTask closes it
            // once the views are filled or on any failure.
            showLoader();
            new SearchTecnicoTask().execute();
        }

        // Logs this screen view to the server on every onCreate; when there is no session user,
        // "0" is sent as the user id.
        new ManagerBitacoraServer().sendAcciones("&Usuario=" + (SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema() : "0") + "&Accion=" + "3" + "&Pantalla=" + "108" + "&Observacion=");
    }

    private void compartirPerfil() {
        // Opens the system share chooser with plain text holding the profile's public page
        // address, built from the technician's id.
        ShareCompat.IntentBuilder.from(TecnicoAcivity.this)
                .setType("text/plain")
                .setChooserTitle("Te invito a que visites mi perfil de RepareyYA!")
                .setText("https://www.oficios.example/ProfesionalesDetalle.aspx?xId=" + tecnico.getIdUsuSistema())
                .startChooser();
    }

    private void openFotoPerfil() {
        // Opens the photo screen only when a file name exists; the path sent is the folder path
        // joined directly to the file name.
        if(tecnico.getNombreFoto()!=null && !tecnico.getNombreFoto().equalsIgnoreCase("")){
            Intent i = new Intent(this, FotoPerfil.class);
            i.putExtra("LOGIN", "LOGIN_TECNICO");
            i.putExtra("FOTO_INTENT", "FOTO_CONSULTA");
            i.putExtra("FOTO_PATH", tecnico.getPathFoto()+ tecnico.getNombreFoto() );
            startActivityForResult(i, REQUESTCODEPERFIL);
        }
    }


    private void onMeCubro(Tecnico tecnico) {

        Usuario user = ManagerUsuarios.getInstance().getUsuarioApp();

        // Only a user whose permiso equals "0" may go on to the insurance screen; a missing user
        // or another permiso value goes to login.
        if (user != null && user.getPermiso() != null && user.getPermiso().equalsIgnoreCase("0")) {

             // The profile counts as incomplete when the province code is null or "0", or the
             // mobile number or street address is null. Empty strings for those two fields are not
             // caught here.
             if (user.getCodProvincia() == null || (user.getCodProvincia()!= null && user.getCodProvincia().equalsIgnoreCase("0"))  || user.getCelular() == null || user.getDireccion() == null   ){
                 messageIrMecubro("Debe completar los datos de su perfil antes de contratar el seguro");
             } else {
                 // Sends both the technician and the user to the insurance screen, then finishes
                 // this one, so Back does not return to this profile.
                 Intent intent = new Intent(this, MecubroActivity.class);
                 intent.putExtra("url", "mecubro");
                 intent.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", tecnico);
                 intent.putExtra("INTENT_NEXT_SEGUROMECUBRO_USU", user);
                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 startActivity(intent);
                 finish();

             }
        } else {
            // The login screen gets the technician and a flag so it can go on to the insurance
            // flow after sign-in; this screen stays on the back stack.
            Intent intent = new Intent(this, LoginAcivity.class);
            intent.putExtra("INTENT_NEXT_SEGUROMECUBRO", "1");
            intent.putExtra("mecubro", tecnico);
            intent.putExtra("LOGIN", "LOGIN_USER");
            startActivity(intent);
        }
    }

    private void updateList() {
        // Removes earlier rows first, so calling this again rebuilds the list rather than adding
        // duplicates.
        lista_comentarios.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        View view;

        for (int i = 0; i < list.size(); i++) {
            Presupuesto p = list.get(i);
            // Each review row is inflated without a parent and added by hand, since the container
            // is a plain LinearLayout, not an adapter view.
            view = inflater.inflate(R.layout.item_comentario, null, false);
            p = list.get(i);
            ((TextView) view.findViewById(R.id.label)).setText(p.getClieNombre());
            ((TextView) view.findViewById(R.id.lbl_comentario)).setText(p.getComentarioPuntaje());
            ((RatingBar) view.findViewById(R.id.ratingtecnicos)).setRating(p.getPuntuacion());
            lista_comentarios.addView(view);
        }
    }


    private void onPuntuarProfesional() {
        Usuario user = ManagerUsuarios.getInstance().getUsuarioApp();

        // Uses the same permiso "0" rule as onMeCubro: such a user goes straight to the review
        // screen, which replaces this one.
        if (user != null && user.getPermiso() != null && (user.getPermiso().equalsIgnoreCase("0"))) {
            Intent intent = new Intent(this, ComentarioActivity.class);
            intent.putExtra("INTENT_NEXT_PUNTUAR", "1");
            // The label has the form "Name Surname (Trade)", for example "Ana Paz (Plomero)".
            intent.putExtra("COMENTARIO_TECNICO_NOM", tecnico.getNombre()+" "+tecnico.getApellido()+" ("+tecnico.getNomTipoTarea()+ ")");
            intent.putExtra("COMENTARIO_TECNICO_ID", tecnico.getIdUsuSistema());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // Any other user is sent to login with the same review extras, so login can open the
            // review screen afterward.
            Intent intent = new Intent(TecnicoAcivity.this, LoginAcivity.class);
            intent.putExtra("INTENT_NEXT_PUNTUAR", "1");
            intent.putExtra("COMENTARIO_TECNICO_NOM", tecnico.getNombre()+" "+tecnico.getApellido()+" ("+tecnico.getNomTipoTarea()+ ")");
            intent.putExtra("COMENTARIO_TECNICO_ID", tecnico.getIdUsuSistema());
            intent.putExtra("LOGIN", "LOGIN_USER");
            startActivity(intent);
        }
    }


    private void onDescuentosProfesional() {
        // One discount opens its detail screen directly, and more than one opens the list in a new
        // cleared task. With 0 or fewer nothing happens, though the click listener is only
        // installed when cantDesc is above 0.
        if (cantDesc==1) {
            Intent intent = new Intent(this, DescuentosVerMas.class);
            intent.putExtra("DESCUENTO_TECNICO_ID", tecnico.getIdUsuSistema());
            intent.putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE);
            startActivity(intent);
        } else if(cantDesc>1) {
            Intent intent = new Intent(this, DescuentosList.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("DESCUENTO_TECNICO_ID", tecnico.getIdUsuSistema());
            intent.putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE);
            startActivity(intent);
        }

    }


    /**
     * Starts Main as the root of a fresh task, with the existing task cleared.
     */
    private void nextActivity(){
        Intent intent = new Intent(this, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void message(final String mensaje) {
        // Posts the dialog to the UI thread so the OkHttp callbacks, which run off the main
        // thread, can call this directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(TecnicoAcivity.this, R.style.MyAlertDialogStyle);
                adb.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                final AlertDialog alert = adb.create();
                alert.show();
            }
        });
    }

    private void messageIrMecubro(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder adb = new AlertDialog.Builder(TecnicoAcivity.this, R.style.MyAlertDialogStyle);
                adb.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setNeutralButton(getResources().getString(R.string.irperfil), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button opens the user's profile editor and passes the
                        // technician along, so the insurance flow can go on from there.
                        Intent i = new Intent(TecnicoAcivity.this, UsuarioPerfil.class);
                        i.putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", tecnico);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
                final AlertDialog alert = adb.create();
                alert.show();
            }
        });
    }


    private void openMaps(String coordenadas){
        // The tag string "lat,lng", e.g. "1.5,2.5", becomes "google.streetview:cbll=1.5,2.5".
        // Setting the package on the intent limits it to the maps app.
        Uri gmmIntentUri = Uri.parse("google.streetview:cbll="+coordenadas);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }


    private void onCall(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; no call is placed, so no call
        // permission is needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    private void onWeb(String web) {
        if ((!web.startsWith("http://")) && (!web.startsWith("https://")))
            web = "http://" + web;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,   Uri.parse(web));
        startActivity(browserIntent);
    }

    private void onMail(String mail) {
        // The message/rfc822 type narrows the chooser to email apps; EXTRA_EMAIL must be an array
        // even for one recipient.
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
        email.putExtra(Intent.EXTRA_SUBJECT, "Contacto Android: ObneVo");
        email.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(email, "Send Email"));
    }

    private void showLoader() {
        // Returns early while a dialog is already showing, so a repeated call does not stack a
        // second loader.
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
            return;
        }
        Log.i("OBNEVO", "showLoader");
        // show() creates the dialog, and setContentView then replaces its default content with the
        // custom progress layout.
        progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        // Dismisses only a showing dialog, so extra calls after the loader has closed do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * An ArrayAdapter that binds each Presupuesto to the same review row layout that updateList
     * inflates.
     */
    public class ComentariosAdapter extends ArrayAdapter<Presupuesto> {

        private List<Presupuesto> list;
        private Context ctx;

        public ComentariosAdapter(Context context, List<Presupuesto> list) {
            super(context, R.layout.item_comentario, list);
            this.list = list;
            this.ctx = context;
        }

        public int getCount() {
            return list.size();
        }

        public Presupuesto getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            // The id is narrowed to int and then widened back to long.
            return list.get(position).getId().intValue();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses a recycled row when one is given and inflates only when needed; every row has
            // its three fields rewritten, so no old data is left.
            if (v == null) {
                LayoutInflater vi;
                vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_comentario, parent, false);
            }

            Presupuesto p = list.get(position);
            ((TextView) v.findViewById(R.id.label)).setText(p.getClieNombre());
            ((TextView) v.findViewById(R.id.lbl_comentario)).setText(p.getComentarioPuntaje());
            ((RatingBar) v.findViewById(R.id.ratingtecnicos)).setRating(p.getPuntuacion());

            return (v);
        }

        /**
         * Swaps only the list reference that getCount, getItem and getView read.
         */
        public void setPresupuestoList(List<Presupuesto> list) {
            this.list = list;
        }
    }

    /**
     * Loads the technician's reviews. It is started from SearchTecnicoTask.onProgressUpdate, so
     * numTecnico is already known and tecnico has been set.
     */
    class ComentariosTecnicosTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String url = "https://www.oficios.example/Controladores/Presupuestos/Puntajes.ashx?Tecnico=" + numTecnico;

            OkHttpClient httpClient = new OkHttpClient();
            // A client derived from a default one, with 30-second connect, write and read
            // timeouts.
            OkHttpClient builderClient = httpClient.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = builderClient.newCall(request);

            // enqueue runs the request on OkHttp's own thread and returns at once; all handling
            // happens in the callback.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLComentarios parser = new XMLComentarios();
                            try {
                                // Fills the activity-level list field that updateList reads; the
                                // parser's result is taken as a raw List.
                                list = (List) parser.parse(response.body().byteStream());
                                // publishProgress hands the work to the main thread, where
                                // onProgressUpdate can touch views.
                                publishProgress("resultado");
                            } catch (XmlPullParserException e) {
                                Log.e("OBNEVO", "Exception caught: ", e);
                                closeLoader();
                            }
                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            closeLoader();
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                        closeLoader();
                    }
                    Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                }
            });
            // Returns before the request finishes, so this task's completion says nothing about
            // whether the reviews loaded.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Only the "resultado" signal rebuilds the review rows.
            if (values[0].equalsIgnoreCase("resultado")) {
                updateList();
            }
        }

        protected void onPostExecute() {
        }
    }

    /**
     * Fetches the technician by number, keeps the first parsed entry in tecnico, and fills the
     * profile views when it arrives.
     */
    class SearchTecnicoTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {
            String url = "https://www.oficios.example/Controladores/Cuentas/LeerPorNumero.ashx?Numero=" + numTecnico;

            // Uses a plain client with OkHttp's default timeouts, unlike the reviews task.
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Call call = client.newCall(request);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    closeLoader();
                    message("ERROR: No se obtuvieron los datos del tecnico.");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLTecnico parser = new XMLTecnico();
                            try {
                                //compruebo que no este vacio el objeto donde dejo el perfil del tecnico
                                List<Tecnico> list = (List) parser.parse(response.body().byteStream());
                                // An empty result or a null first entry publishes nothing, so the
                                // views are left unfilled; the loader closes with an error.
                                if (list != null && !list.isEmpty() && list.get(0)!=null) {
                                    // The local list declared above shadows the activity field, so
                                    // the review list is not touched here.
                                    tecnico = list.get(0);
                                    publishProgress("tecnico");
                                } else {
                                    closeLoader();
                                    message("ERROR: No se obtuvieron los datos del tecnico.");
                                }
                            } catch (XmlPullParserException e) {
                                Log.d("OBNEVO", "ERROR " + e.getMessage());
                                message("Error: " + e.getMessage());
                                closeLoader();
                            }
                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            closeLoader();
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message("Error: " + e.getMessage());
                        closeLoader();
                    }
                    // Runs after every branch, success or failure, once the response has been
                    // handled.
                    Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                }
            });
            // Like the reviews task, this returns as soon as the request is queued.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("tecnico")) {
                // The reviews request is queued first so it runs while the rest of the profile is
                // being drawn.
                new ComentariosTecnicosTask().execute();
                edt_nombre.setText(tecnico.getNombre() + " " + tecnico.getApellido());
                // The mail row has no else branch: with no address it stays visible with the
                // layout's default text. The tag keeps the untrimmed value, while the label shows
                // it trimmed and lowercased.
                if (tecnico.getUsuario() != null && !tecnico.getUsuario().trim().equalsIgnoreCase("")) {
                    edt_mail.setText(tecnico.getUsuario().trim().toLowerCase());
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mail);
                    ll.setTag(tecnico.getUsuario());
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMail(v.getTag().toString());
                        }
                    });
                }
                // Each contact row stores its value in the view tag, so the listener reads it at
                // click time; rows with no value are hidden with GONE.
                if (tecnico.getWeb() != null && !tecnico.getWeb().trim().equalsIgnoreCase("")) {
                       edt_web.setText((tecnico.getWeb() != null ? tecnico.getWeb() : " - "));
                        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_web);
                        ll.setTag(tecnico.getWeb());
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onWeb(v.getTag().toString());
                            }
                        });
                  }

                else
                    findViewById(R.id.ll_web).setVisibility(View.GONE);

                // The mobile and landline rows both use onCall and differ only in the source field
                // and row id.
                if (tecnico.getCelular() != null && !tecnico.getCelular().trim().equalsIgnoreCase("")) {
                    edt_cel.setText((tecnico.getCelular() != null ? tecnico.getCelular() : " - "));
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_cel);
                    ll.setTag(tecnico.getCelular());
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCall(v.getTag().toString());
                        }
                    });
                } else
                    findViewById(R.id.ll_cel).setVisibility(View.GONE);

                if (tecnico.getTelefono() != null && !tecnico.getTelefono().trim().equalsIgnoreCase("")) {
                    edt_tel.setText((tecnico.getTelefono() != null ? tecnico.getTelefono() : " - "));
                    LinearLayout ll = (LinearLayout) findViewById(R.id.ll_tel);
                    ll.setTag(tecnico.getTelefono());
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCall(v.getTag().toString());
                        }
                    });
                } else
                    findViewById(R.id.ll_tel).setVisibility(View.GONE);

                if (tecnico.getDireccion() != null && !tecnico.getDireccion().trim().equalsIgnoreCase("")) {
                    // Parts are added only when present: "Av Sur", 120, floor 3, "B", "Centro",
                    // "Norte" gives "Av Sur 120, Piso 3, Dpto B, Centro, Norte". A zero number or
                    // floor is left out.
                    String dir = tecnico.getDireccion();

                    if (String.valueOf(tecnico.getDireNro()) != null && tecnico.getDireNro() > 0)
                        dir += " " + tecnico.getDireNro();

                    if (String.valueOf(tecnico.getDirePiso()) != null && tecnico.getDirePiso() > 0)
                        dir += ", Piso " + tecnico.getDirePiso();

                    if (tecnico.getDireDpto() != null && !tecnico.getDireDpto().equalsIgnoreCase(""))
                        dir += ", Dpto " + tecnico.getDireDpto();

                    if (tecnico.getLocalidad() != null)
                        dir += ", " + tecnico.getLocalidad();

                    if (tecnico.getProvincia() != null)
                        dir += ", " + tecnico.getProvincia();

                    edt_direccion.setText(dir);
                    // The address becomes clickable only when both coordinates are non-null and
                    // non-zero; otherwise it is display-only text.
                    if (tecnico.getLatitud() != null && tecnico.getLatitud()!=0 && tecnico.getLongitud() != null && tecnico.getLongitud()!=0){
                        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_direccion);
                        ll.setTag(tecnico.getLatitud()+","+ tecnico.getLongitud());
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMaps(v.getTag().toString());
                            }
                        });
                    }
                } else
                    findViewById(R.id.ll_direccion).setVisibility(View.GONE);

                // Shows the average score against the total orders, e.g. "4.5 de 12".
                edt_puntaje.setText(tecnico.getPuntuacionPromedio() + " de " + tecnico.getTotalPedidos());
                ratingtecnicos.setRating(tecnico.getRanking());

                if(tecnico.getNomTipoTarea()!=null){
                    titulo.setText(tecnico.getNomTipoTarea().toUpperCase());
                    edt_cargo.setText(tecnico.getNomTipoTarea());
                }
                if (tecnico.getDescripcion() != null && !tecnico.getDescripcion().trim().equalsIgnoreCase("")){
                    edt_descripcion.setVisibility(View.VISIBLE);
                    edt_descripcion.setText(tecnico.getDescripcion());

                }
                if (tecnico.getMatriculaNumero() != null && !tecnico.getMatriculaNumero().trim().equalsIgnoreCase("")){
                    ll_matricula.setVisibility(View.VISIBLE);
                    lbl_matricula.setText("Mat. "+ tecnico.getMatriculaNumero());
                }

                // A seguro value of 1 swaps in the insured icon; only when an insurer name is also
                // present is the label set and the insurance button hidden. INVISIBLE keeps its
                // layout space.
                if(tecnico.getSeguro() == 1) {
                    ImageView icon_seguro = (ImageView) findViewById(R.id.icon_seguro);
                    icon_seguro.setImageDrawable(getDrawable(R.drawable.seguro));
                    if (tecnico.getSeguroNombre() != null) {
                        txv_aseguradora.setText("Seg. " + tecnico.getSeguroNombre());
                        btn_mecubro.setVisibility(View.INVISIBLE);
                    }
                }
                // The discount row and its click handler appear only when the intent reported at
                // least one discount.
                if (cantDesc>0 ){
                    lbl_descuento.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDescuentosProfesional();
                        }
                    });
                    findViewById(R.id.ll_descuento).setVisibility(View.VISIBLE);
                }


                //FOTO DE PERFIL
                if(tecnico.getNombreFoto()!=null && !tecnico.getNombreFoto().equalsIgnoreCase("")){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The photo location is the folder path joined directly to the file
                            // name, e.g. "host/fotos/" + "a.jpg".
                            String foto =tecnico.getPathFoto()+ tecnico.getNombreFoto() ;

                            // A location containing the service's domain is treated as a remote
                            // URL; anything else is loaded as a local file path.
                            if    ((foto.toLowerCase()).contains("oficios.example")) {

                                if (foto != null && (foto ==null || !foto.equalsIgnoreCase(""))){
                                    if (!foto.toLowerCase().contains("https://") ){
                                        foto = "https://" + foto;
                                    }
                                    // Each callback removes its target from targets, ending the
                                    // strong reference once the load settles.
                                    Target target  =  new Target(){
                                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            targets.remove(this);
                                            img_tecnico.setImageBitmap(bitmap);
                                            img_tecnico.invalidate();
                                        }
                                        @Override
                                        public void onBitmapFailed(Drawable errorDrawable) {
                                            Log.d("TAG", "FAILED");
                                            targets.remove(this);
                                            message("No se pudo cargar la foto. Reintentar.");
                                        }
                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                                            Log.d("TAG", "Prepare Load");
                                        }
                                    };
                                    targets.add(target);
                                    // The image is scaled and center-cropped to 300x300, then
                                    // rounded by RoundTransform, before it reaches the target.
                                    Picasso.with(TecnicoAcivity.this).load(foto).resize(300, 300).centerCrop()
                                            .transform(new RoundTransform()).into(target);
                                }
                            } else {

                                // Local-file branch: the same target logic, except that a
                                // successful load also closes the loader.
                                Target target  =  new Target(){
                                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        targets.remove(this);
                                        img_tecnico.setImageBitmap(bitmap);
                                        img_tecnico.invalidate();
                                        // The loader is normally closed already by the end of
                                        // onProgressUpdate; closeLoader checks isShowing, so this
                                        // second call does nothing.
                                        closeLoader();
                                    }
                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        Log.d("TAG", "FAILED");
                                        targets.remove(this);
                                        message("No se pudo cargar la foto. Reintentar.");
                                    }
                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                        Log.d("TAG", "Prepare Load");
                                    }
                                };
                                targets.add(target);
                                File f = new File(foto);
                                Uri uri = Uri.fromFile(f);
                                Picasso.with(TecnicoAcivity.this).load(uri).resize(300, 300).centerCrop()
                                        .transform(new RoundTransform()).into(target);
                            }
                        }
                    });
                }

                // Closes the loader once the text views are filled, without waiting for the photo,
                // which loads asynchronously.
                closeLoader();
            }
        }

        protected void onPostExecute() {
        }
    }

}

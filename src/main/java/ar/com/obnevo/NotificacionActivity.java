/*
 * Shows one Notificacion in full: title, subtitle, HTML description, a link and a series of
 * downloaded images. When offline, onCreate only shows the connection notice. Otherwise it logs
 * the visit for a client or technician, takes the Notificacion from the intent and either renders
 * it at once with onCargarAlertas or, when the intent also carries NOTIFIC, clears all
 * notifications and first asks the server for the current copy. SearchNotificacionTask stores that
 * copy in notific and renders it through onProgressUpdate. Images load one at a time, each Picasso
 * callback advancing index_imgs and calling onCargarImagenes again.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLNotificacion;

import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class NotificacionActivity extends Activity{
    /**
     * Made visible only when no connection is detected. In that case nothing else on the screen is
     * set up.
     */
    private View view_conexion;
    /**
     * Set by showLoader and closed by cancelLoader once the image series ends.
     */
    private ProgressDialog progressDialog  = null;
    private TextView txv_titulo;
    private TextView txv_subtitulo;
    private TextView txv_descripcion;
    private TextView txv_link;
    private TextView txv_imagen;
    private LinearLayout ll_imagen;
    /**
     * The notification on display. It comes from the intent and may be replaced by the server
     * copy, on an OkHttp thread, before onCargarAlertas runs.
     */
    private Notificacion notific;
    /**
     * -1 until onCreate reads the tipo extra, then either the client or the technician account
     * type.
     */
    private int tipo = -1;
    private boolean permitido = false;
    private Tracker mTracker;
    /**
     * Image URLs of notific, read in order, with index_imgs as the position of the next one to
     * load. index_imgs becomes -1 once the list is finished or empty, and that value triggers
     * cancelLoader.
     */
    private List<String> list_imgs;
    private int index_imgs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_notificacion);
        setTitle(getResources().getString(R.string.titulo_notificacion));
        view_conexion = findViewById(R.id.include_conexion);
        //Verificar si hay conexión a internet
        if(!MyConnection.verificaConexion(getApplicationContext())){
            view_conexion.setVisibility(View.VISIBLE);
        }else{
            view_conexion.setVisibility(View.GONE);
            mTracker = ((ObnevoApplication) getApplication()).getDefaultTracker();
            // A tipo equal to the client constant counts as a client, and any other value counts
            // as a technician. The visit is logged with action 3 and screen 105 for clients or 104
            // for technicians, using the session user's id, or 0 when no one is logged in.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("tipo")) {
                if (((Integer) getIntent().getExtras().get("tipo")) == Usuario.TIPO_CUENTA_CLIENTE) {
                    tipo = Usuario.TIPO_CUENTA_CLIENTE;
                    mTracker.setScreenName("NOTIF_USUARIO");
                    new ManagerBitacoraServer().sendAcciones("&Usuario=" + ((SessionManager.getUser() != null) ? SessionManager.getUser().getIdUsuSistema() : "0")
                            + "&Accion=" + "3" + "&Pantalla=" + 105 + "&Observacion=");
                } else {
                    tipo = Usuario.TIPO_CUENTA_TECNICO;
                    mTracker.setScreenName("NOTIF_TECNICO");
                    new ManagerBitacoraServer().sendAcciones("&Usuario=" + ((SessionManager.getTecnico() != null) ? SessionManager.getTecnico().getIdUsuSistema() : "0")
                            + "&Accion=" + "3" + "&Pantalla=" +104+ "&Observacion=");
                }
            }
            txv_titulo = (TextView) findViewById(R.id.txv_titulo);
            txv_subtitulo = (TextView) findViewById(R.id.txv_subtitulo);
            txv_descripcion = (TextView) findViewById(R.id.txv_descripcion);
            txv_link = (TextView) findViewById(R.id.txv_link);
            txv_imagen = (TextView) findViewById(R.id.txv_imagen);
            ll_imagen = (LinearLayout) findViewById(R.id.ll_imagen);
            notific = null;
            // Without a notificacion extra, the views keep their layout defaults and nothing is
            // loaded.
            if (getIntent().getExtras().containsKey("notificacion")) {
                notific = ((Notificacion) getIntent().getExtras().get("notificacion"));
                if (getIntent().getExtras().containsKey("NOTIFIC")) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // cancelAll clears every notification this app has posted, not only the one
                    // that was tapped.
                    notificationManager.cancelAll();
                    // The id comes from the string id_notificacion extra. Rendering waits until
                    // the task's progress callback runs.
                    new NotificacionActivity.SearchNotificacionTask().execute("https://www.portal-servicios.example/Controladores/Notificaciones/NotificacionesLeerLista.ashx?id_notificacion="+getIntent().getExtras().get("id_notificacion"));
                }else{
                    onCargarAlertas();
                }
            }
        }
    }

    private void onCargarAlertas(){
        if (notific != null){
            if (notific.getTitulo() != null && !notific.getTitulo().trim().equalsIgnoreCase("")){
                txv_titulo.setText(notific.getTitulo());
            }else{
                txv_titulo.setVisibility(View.GONE);
            }
            if (notific.getSubtitulo() != null && !notific.getSubtitulo().trim().equalsIgnoreCase("")){
                txv_subtitulo.setText(notific.getSubtitulo());
            }else{
                txv_subtitulo.setVisibility(View.GONE);
            }
            if (notific.getDescripcion() != null && !notific.getDescripcion().trim().equalsIgnoreCase("") ){
                txv_descripcion.setText(Html.fromHtml(notific.getDescripcion()));
            }else{
                txv_descripcion.setVisibility(View.GONE);
            }
            if (notific.getLink() != null && !notific.getLink().trim().equalsIgnoreCase("")){
                txv_link.setText(notific.getLink());
                if ( notific.getLink().startsWith("http://") || notific.getLink().startsWith("https://")){
                    txv_link.setTag(notific.getLink());
                }else{
                    txv_link.setTag("http://"+notific.getLink());
                }
                txv_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                        startActivity(intent);
                    }
                });
            }
            //Cargando Imagenes
            index_imgs = 0;
            // The cursor is reset to 0 so that rendering always starts from the first image.
            list_imgs = notific.getImagenes();
            onCargarImagenes();
        }
    }

    /**
     * Loads the image at index_imgs. Each Picasso callback, on success or failure, increments the
     * index and calls this method again, so images are fetched strictly one after another and
     * added to ll_imagen in list order. When the index passes the end, or the list is null or
     * empty, index_imgs is set to -1 and the loader is closed. An empty or null URL at the current
     * index starts no load and does not advance the index.
     */
    private void onCargarImagenes(){
        if ( list_imgs != null && list_imgs.size() > 0 ){
            if (index_imgs < list_imgs.size()){
                String urltmp = list_imgs.get(index_imgs);
                if (urltmp != null && !urltmp.equalsIgnoreCase("")) {
                    if (urltmp.toLowerCase().contains("portal-servicios.example")) {
                        if (urltmp != null && (urltmp == null || !urltmp.equalsIgnoreCase("")) && !urltmp.toLowerCase().contains("https://")) {
                            urltmp = "https://" + urltmp;
                        }
                    }


                    Target target = new Target() {
                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            Log.i("Targets", "Loaded: ");
                            // Picasso has finished with this target, so it no longer needs to be
                            // held in targets.
                            targets.remove(this);
                            if (bitmap != null) {
                                ImageView img = new ImageView(NotificacionActivity.this);
                                img.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                BitmapDrawable ob = new BitmapDrawable(getResources(), bitmap);
                                img.setBackground(ob);
                                img.invalidate();
                                ll_imagen.addView(img);
                                if (notific.getLink() != null && !notific.getLink().trim().equalsIgnoreCase("")){
                                    if ( notific.getLink().startsWith("http://") || notific.getLink().startsWith("https://")){
                                        img.setTag(notific.getLink());
                                    }else{
                                        img.setTag("http://"+notific.getLink());
                                    }

                                    img.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getTag().toString()));
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                            index_imgs++;
                            onCargarImagenes();
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // A failed image is skipped, and the series continues with the next
                            // URL.
                            targets.remove(this);
                            index_imgs++;
                            onCargarImagenes();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.i("Targets", "Preparing: ");
                        }
                    };
                    // Registered before the load starts, so the target is held even if Picasso
                    // calls back immediately.
                    targets.add(target);
                    Picasso.with(NotificacionActivity.this).load(urltmp).into(target);
                }
            }else index_imgs = -1;
        }else index_imgs = -1;
        if (index_imgs == -1) cancelLoader();
    }

    /**
     * Picasso keeps only a weak reference to a Target. This list holds each pending target
     * strongly until its callback fires; without it, a target could be garbage collected and
     * neither its callbacks nor the rest of the image series would run.
     */
    final List<Target> targets = new ArrayList<Target>();
    /**
     * Starts TecnicoAcivity and expects a result under request code 10.
     */
    private void openLink(String link){
        Intent intent = new Intent(this, TecnicoAcivity.class);
        startActivityForResult(intent, 10);
    }
    /**
     * Shows a progress dialog whose content is the custom progress layout. The dialog is kept in
     * progressDialog so that cancelLoader can close it.
     */
    private void showLoader(String message){
        progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);



    }

    /**
     * Does nothing when no dialog was shown.
     */
    private void cancelLoader(){
        if (progressDialog != null){
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a dialog with the given text under the "importante" title. Its accept button only
     * closes the dialog.
     */
    private void message(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

            builder.setTitle(getResources().getString(R.string.importante))
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            // Create the AlertDialog object and show it
            AlertDialog alert = builder.create();
            alert.show();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Fetches the server copy of the notification. doInBackground only enqueues the call and
     * returns. The callbacks run on an OkHttp thread and use publishProgress to get back to the UI
     * thread, where onProgressUpdate renders notific. On a network failure or a non-2xx reply, the
     * intent's copy is rendered. On success, the first parsed entry replaces it, and an empty list
     * keeps it.
     */
    class SearchNotificacionTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            String url = params[0];

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("LOG_TAG","ERROR "+e.getMessage());
                    publishProgress("");
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    if (response.isSuccessful()) {
                        Log.v("OBNEVO", "Was successful!");
                        XMLNotificacion xmlNotificacion = new XMLNotificacion();
                        try {

                            List<Notificacion> ltsNotificacion = (List<Notificacion>) xmlNotificacion.parse(response.body().byteStream());
                            if (ltsNotificacion != null && ltsNotificacion.size() > 0){
                                notific = ltsNotificacion.get(0);
                            }
                            publishProgress("");
                        } catch (XmlPullParserException e) {
                            Log.v("OBNEVO", "(XmlPullParserException) error "+e.getMessage());
                        }
                    }else {
                        Log.d("LOG_TAG","No OK "+response.body().toString());
                        publishProgress("");
                    }
                }
            });

            return null;
        }

        /**
         * Runs on the UI thread, which lets onCargarAlertas update the views.
         */
        protected void onProgressUpdate(String... s) {
            super.onProgressUpdate(s);
            onCargarAlertas();
        }
    }

}

/*
 * Shows discount coupons as a vertical strip of tappable images, filtered by city within one fixed
 * province, for a client or technician account chosen from the launching intent. onCreate fills
 * the province spinner and starts ListaCiudadTask, whose result fills the city spinner. The
 * continue button builds a query suffix and starts SearchDescuentosTask, which parses the server
 * XML into list_descuentos. onCargarAlertas then loads each coupon image with Picasso one at a
 * time, advancing index_logos. A progress dialog shown before each fetch is closed by
 * cancelLoader, and without a user session a fused location client may be connected for one
 * location update.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.Descuento;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLCities;
import ar.com.obnevo.xml.XMLDescuentos;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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

/**
 * Implements the Google API client and location callbacks so the activity itself can be passed to
 * buildGoogleApiClient and requestLocationUpdates.
 */
public class DescuentosList extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    //region Variables

    private List<Descuento> list_descuentos;
    /**
     * Null until the first showLoader; showLoader overwrites it with each new dialog and
     * cancelLoader closes whatever it currently points to.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Inflates one item_descuento_img view per loaded coupon image in onCargarAlertas.
     */
    public LayoutInflater _inflater;

    /**
     * Position in list_descuentos of the coupon whose image is being loaded; reset to 0 before
     * each pass and set to -1 when the pass ends, which is what triggers cancelLoader.
     */
    private int index_logos = 0;
    /**
     * Picasso keeps only a weak reference to a Target, so this list keeps each pending target
     * reachable until its load finishes or fails and it removes itself.
     */
    final List<Target> targets = new ArrayList<>();

    private int bitmapWidth = 300;
    private int bitmapHeight = 300;

    /**
     * Receives one image view per coupon; emptied before each search so results never accumulate.
     */
    private LinearLayout gridview = null;

    /**
     * Stays -1 unless the LOGIN extra is present; it is sent as the Tipo query value and selects
     * which session account a redeem request uses.
     */
    private int tipo = -1;

    /**
     * When checked, the search omits the city filter even if a city is selected.
     */
    private CheckBox ckb_todos;

    private Spinner sp_prov;
    private Spinner sp_ciudad;
    /**
     * Shown when there is no connection at startup and when a search returns no coupons, in which
     * case its text is replaced.
     */
    private View view_conexion;

    private ArrayAdapter<Provincia> adp_prov;
    private ArrayAdapter<City> adp_localidad;

    /**
     * Records the outcome of the location permission request in onRequestPermissionsResult.
     */
    private boolean permitido = false;
    private List<Provincia> listprov = null;
    private List<City> listciudad = null;
    /**
     * Taken from the DESCUENTO_TECNICO_ID extra; when non-empty it is appended to every search as
     * the cuenta parameter.
     */
    private String idtecnico = null;
    /**
     * Analytics tracker; its screen name is set from the account type here and changed again when
     * a coupon is opened.
     */
    private Tracker mTracker;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the single fix received before updates are removed in onLocationChanged.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.layout_descuentos);

        setTitle(getResources().getString(R.string.titulo_descuentos));

        //region Tracker
        ObnevoApplication application = (ObnevoApplication) getApplication();
        mTracker = application.getDefaultTracker();
        //endregion

        view_conexion = findViewById(R.id.include_conexion);

        // When offline only the notice is shown and onCreate returns before the spinners, adapters
        // and button listener are set up, so the screen stays inert until the activity is created
        // again.
        if (!MyConnection.verificaConexion(getApplicationContext())) {
            view_conexion.setVisibility(View.VISIBLE);
            return;
        } else {
            view_conexion.setVisibility(View.GONE);
        }

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("LOGIN")) {
                // The extra counts as a client when its string form is "LOGIN_USER" or it equals
                // the boxed client constant; any other value, including other strings, selects the
                // technician type.
                if (getIntent().getExtras().get("LOGIN").toString().equals("LOGIN_USER") || getIntent().getExtras().get("LOGIN").equals(Usuario.TIPO_CUENTA_CLIENTE)) {
                    tipo = Usuario.TIPO_CUENTA_CLIENTE;
                    mTracker.setScreenName("DESCUENTO_USU");
                } else {
                    tipo = Usuario.TIPO_CUENTA_TECNICO;
                    mTracker.setScreenName("DESCUENTO_TEC");
                }
            }
            if (getIntent().getExtras().containsKey("DESCUENTO_TECNICO_ID")) {
                // The cast assumes a String extra; any other type throws ClassCastException here.
                idtecnico = (String) getIntent().getExtras().get("DESCUENTO_TECNICO_ID");
            }
        }

        // Location is only set up when no user session exists.
        if (SessionManager.getUser() == null) {
            checkLocationPermission();
        }

        sp_prov = (Spinner) findViewById(R.id.sp_prov);
        sp_ciudad = (Spinner) findViewById(R.id.sp_ciudad);

        // The province list holds a single entry, so sp_prov always has it selected and its code
        // drives the city request made at the end of onCreate.
        listprov = new ArrayList<>();
        Provincia provincia = new Provincia();
        provincia.setName("Córdoba");
        provincia.setCodigo("AR-X");
        provincia.setId("6");
        listprov.add(provincia);

        adp_prov = new ArrayAdapter<Provincia>(this, R.layout.spinner_item, listprov);
        adp_prov.setDropDownViewResource(R.layout.spinner_item);
        sp_prov.setAdapter(adp_prov);


        _inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        gridview = (LinearLayout) findViewById(R.id.grid_descuento);
        ckb_todos = (CheckBox) findViewById(R.id.ckb_todos);

        LinearLayout btn_continuar = (LinearLayout) findViewById(R.id.btn_continuar);
        btn_continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loader shown here is closed by the search callback on failure or by
                // onCargarAlertas once every image has been tried.
                showLoader(getResources().getString(R.string.cargando));

                // Clears the previous results in place; the parse in SearchDescuentosTask later
                // replaces the reference with a new list.
                if (list_descuentos != null) {
                    list_descuentos.clear();
                }
                gridview.removeAllViews();
                gridview.invalidate();

                String param = "";
                // For example, with the box unchecked, a selected city with id 12 and idtecnico
                // "7", param becomes "&localidad=12&cuenta=7"; with the box checked it is only
                // "&cuenta=7".
                if (!ckb_todos.isChecked() && sp_ciudad.getSelectedItem() != null) {
                    param = "&localidad=" + ((City) sp_ciudad.getSelectedItem()).getId();
                }

                if (idtecnico != null && !idtecnico.equalsIgnoreCase("")) {
                    param += "&cuenta=" + idtecnico;
                }

                // A new task is created per click because an AsyncTask instance can be executed
                // only once.
                SearchDescuentosTask descuentos = new SearchDescuentosTask();
                descuentos.execute(param);
            }
        });

        // This loader is closed by ListaCiudadTask's callback as soon as any response or failure
        // arrives.
        showLoader(getResources().getString(R.string.cargando));

        ListaCiudadTask ciudadTask = new ListaCiudadTask();
        // Appending "" turns the selected province code into the string argument the task expects.
        ciudadTask.execute((((Provincia) sp_prov.getSelectedItem()).getCodigo()) + "");
    }

    //region location

    public void checkLocationPermission() {
        // On API 23 and above the client is built only when fine location is already granted, and
        // nothing is requested here otherwise; below 23 permissions are granted at install time,
        // so the client is always built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
            } else {
                // Permission has already been granted
                buildGoogleApiClient();
            }
        } else {
            // Permission has already been granted
            buildGoogleApiClient();
        }
    }

    /**
     * Registers this activity for connection and failure callbacks with the location API;
     * onConnected then starts the location request.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connection is asynchronous; the outcome arrives through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    //endregion

    //region Download Image

    private void createDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {

        // Saves into a descuentosapp folder at the root of external storage, creating it on first
        // use.
        File direct = new File(Environment.getExternalStorageDirectory() + "/descuentosapp");

        if (!direct.exists()) {
            File wallpaperDirectory = new File(Environment.getExternalStorageDirectory() + "/descuentosapp/");
            wallpaperDirectory.mkdirs();
        }

        // The name comes from the current time in milliseconds, so each save normally gets a new
        // file; the delete below only matters for two saves in the same millisecond.
        File file = new File(new File(Environment.getExternalStorageDirectory() + "/descuentosapp/"), "Descuento" + System.currentTimeMillis() + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100, the highest setting Bitmap.compress accepts.
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            // Also registers the saved image with the media store so it appears in the gallery; an
            // exception from any step, including this one, shows the error toast instead of the
            // success toast.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            Toast.makeText(getApplicationContext(), "Descuento Guardado" , Toast.LENGTH_LONG).show();
        }catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error al guardar el descuento" , Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Builds the dialog on the UI thread, so it may be called from any thread.
     */
    private void downloadDescuento(final Bitmap img, final String mensaje){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(DescuentosList.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.msg_descargardesc)).setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        createDirectoryAndSaveFile(img, "descuento_1222");
                    }
                });

                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the whole activity, not only the dialog.
                        finish();
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    //endregion

    //region Descuentos
    class SearchDescuentosTask extends AsyncTask<String, String, String> {
        protected void onPostExecute() {

        }

        /**
         * The request is queued on OkHttp's own threads and null is returned at once, so the
         * AsyncTask finishes before any response; results come back through the Callback below.
         */
        protected String doInBackground(String... strings) {
            // With tipo 1 and param "&localidad=12" the query ends in
            // "?Tipo=1&provincia=&version=3&localidad=12", because the filter suffix is appended
            // after the fixed parameters.
            String ini = "https://www.service-host.example/Controladores/Descuentos/LeerLista.ashx?Tipo=" + tipo + "&provincia=&version=3" + strings[0];
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(ini).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("DESCUENTOSAPP", "ERROR " + e.getMessage());
                    // On a network failure the loader is closed and the grid stays empty, with no
                    // message shown.
                    cancelLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        if (response.isSuccessful()) {
                            Log.v("DESCUENTOSAPP", "Was successful!");
                            XMLDescuentos xml = new XMLDescuentos();

                            try {
                                // The parsed list replaces list_descuentos entirely; the cast is
                                // unchecked and trusts the parser's element type.
                                list_descuentos = (List<Descuento>) xml.parse(response.body().byteStream());
                                // Routes the "descuentos" key to onProgressUpdate, which runs on
                                // the main thread where views can be touched.
                                publishProgress("descuentos");
                            } catch (XmlPullParserException e) {
                                Log.e("DESCUENTOSAPP", "Exception caught: ", e);
                                cancelLoader();
                            }
                        } else {
                            Log.v("DESCUENTOSAPP", "(onResponse) Was not successful");
                            cancelLoader();
                        }
                    } catch (IOException e) {
                        Log.e("DESCUENTOSAPP", "Exception caught: ", e);
                        cancelLoader();
                    }
                    // Logged after every outcome of the response, success or not.
                    Log.d("DESCUENTOSAPP", "RESPONSE " + response.hashCode());
                }
            });
            return null;
        }

        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);

            if (message[0].equalsIgnoreCase("descuentos")) {
                // A non-empty list starts the image pass from the first coupon; a null or empty
                // one closes the loader and reuses the connection notice to say there are no
                // discounts.
                if (list_descuentos != null && list_descuentos.size() > 0) {
                    view_conexion.setVisibility(View.GONE);
                    index_logos = 0;
                    onCargarAlertas();
                } else {
                    cancelLoader();
                    view_conexion.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_msj_conexion)).setText(getResources().getString(R.string.msg_sindescuentos));
                }
            }
        }
    }

    class ListaCiudadTask extends AsyncTask<String, String, String> {
        protected void onPostExecute() {

        }

        /**
         * Same asynchronous pattern as the search: the call is queued, null returns at once and
         * the callback delivers the parsed cities.
         */
        protected String doInBackground(String... prov) {
            String ini = "https://www.service-host.example/Controladores/Localidades.ashx?nombre=&provincia=" + prov[0];
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(ini).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Closes the startup loader and shows the failure text in a dialog.
                    cancelLoader();
                    Log.d("DESCUENTOSAPP", "ERROR " + e.getMessage());
                    message(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The loader is closed on every response before parsing, so a later search
                    // shows its own.
                    cancelLoader();
                    try {
                        Log.d("DESCUENTOSAPP", "RESPONSE " + response.hashCode());

                        if (response.isSuccessful()) {
                            Log.v("DESCUENTOSAPP", "Was successful!");

                            XMLCities xml = new XMLCities();

                            try {
                                // Replaces the city list; publishing "ciudad" hands it to
                                // onProgressUpdate to build the spinner adapter.
                                listciudad = (List<City>) xml.parse(response.body().byteStream());
                                publishProgress("ciudad");
                            } catch (XmlPullParserException e) {
                                message("(ERROR) " + e.getMessage());
                            }
                        } else {
                            Log.v("DESCUENTOSAPP", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e("DESCUENTOSAPP", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    Log.d("DESCUENTOSAPP", "RESPONSE " + response.hashCode());
                }
            });
            return null;
        }

        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            if (message[0].equalsIgnoreCase("ciudad")) {
                // Anonymous adapter that restyles only the dropdown rows; the TextView cast
                // assumes the row layout's root is a TextView.
                adp_localidad = new ArrayAdapter<City>(DescuentosList.this,
                        R.layout.spinner_item,
                        listciudad) {
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getDropDownView(position, convertView, parent);
                        TextView tv = (TextView) v;
                        tv.setTextColor(getResources().getColor(R.color.color_magenta_logo));
                        tv.setBackgroundColor(getResources().getColor(R.color.color_blanco));
                        return v;
                    }
                };

                sp_ciudad.setAdapter(adp_localidad);

                // The listener ignores selection changes; the selected city is read only when the
                // continue button is pressed.
                sp_ciudad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView ad, View v, int pos, long id) {
                    }

                    public void onNothingSelected(AdapterView ad) {
                    }
                });
            }

            // Runs once per published update, so after each successful city load an action entry
            // is sent for the session that matches tipo; nothing is sent when that session is
            // absent or tipo is -1.
            if (tipo == Usuario.TIPO_CUENTA_CLIENTE && SessionManager.getUser() != null) {
                ManagerBitacoraServer manager = new ManagerBitacoraServer();
                // For example, a client with system id 5 produces
                // "&Usuario=5&Accion=3&Pantalla=110&Observacion=".
                String msj = "&Usuario=" + (SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema()  : "0") + "&Accion=" + "3" + "&Pantalla=" + "110" + "&Observacion=";
                manager.sendAcciones(msj);
            } else if (tipo == Usuario.TIPO_CUENTA_TECNICO && SessionManager.getTecnico() != null) {
                ManagerBitacoraServer manager = new ManagerBitacoraServer();
                String msj = "&Usuario=" + (SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema()  : "0") + "&Accion=" + "3" + "&Pantalla=" + "11" + "&Observacion=";
                manager.sendAcciones(msj);
            }
        }
    }

    class DescargarDescuentosTask extends AsyncTask<String, String, String> {
        protected void onPostExecute() {

        }

        /**
         * Redeems one coupon for the logged-in account; descargarCupon checks the matching session
         * before starting this task, since a null session here would throw.
         */
        protected String doInBackground(String... descuento) {
            String ini;

            // Any tipo other than client, including -1, uses the technician session's id.
            if (tipo == Usuario.TIPO_CUENTA_CLIENTE) {
                ini = "https://www.service-host.example/Controladores/Descuentos/Canjear.ashx?usuario=" + SessionManager.getUser().getIdUsuSistema() + "&descuento=" + descuento[0];
            } else {
                ini = "https://www.service-host.example/Controladores/Descuentos/Canjear.ashx?usuario=" + SessionManager.getTecnico().getIdUsuSistema() + "&descuento=" + descuento[0];
            }
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(ini).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("DESCUENTOSAPP", "ERROR " + e.getMessage());
                    cancelLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    try {
                        if (response.isSuccessful()) {
                            Log.v("DESCUENTOSAPP", "Was successful!");
                            XMLDescuentos xml = new XMLDescuentos();

                            try {
                                List<Descuento> list = (List<Descuento>) xml.parse(response.body().byteStream());

                                // Only the first parsed entry is read, and success requires its
                                // answer to equal "OK" ignoring case.
                                if( list.get(0) != null && list.get(0).getRespuesta().equalsIgnoreCase("OK")){
                                    publishProgress("rtadescuentos");
                                } else {
                                    publishProgress("errordescuentos");
                                }
                            } catch (XmlPullParserException e) {
                                Log.e("DESCUENTOSAPP", "Exception caught: ", e);
                                cancelLoader();
                            }
                        } else {
                            Log.v("DESCUENTOSAPP", "(onResponse) Was not successful");
                            cancelLoader();
                        }
                    } catch (IOException e) {
                        Log.e("DESCUENTOSAPP", "Exception caught: ", e);
                        cancelLoader();
                    }
                    Log.d("DESCUENTOSAPP", "RESPONSE " + response.hashCode());
                }
            });
            return null;
        }

        protected void onProgressUpdate(String... message) {
            super.onProgressUpdate(message);
            // Both outcomes are reported in a dialog; no other progress key is published by this
            // task.
            if (message[0].equalsIgnoreCase("rtadescuentos")) {
                message("El cupon se envio a su cuenta de mail, para que pueda descargarlo y conjearlo en el comercio.");
            }
            if (message[0].equalsIgnoreCase("errordescuentos")) {
                message("El cupon no se ha envio. Intente mas tarde.");
            }
        }
    }

    //endregion

    //region CARGAR ALERTAS
    private void onCargarAlertas() {
        // Loads images strictly one after another: each Picasso callback advances index_logos and
        // calls this method again, so views are added in list order.
        if (list_descuentos != null && list_descuentos.size() > 0) {
            if (index_logos < list_descuentos.size()) {

                final Descuento descuento = list_descuentos.get(index_logos);
                // A coupon with no photo is skipped synchronously by recursing straight to the
                // next index.
                if (descuento.getFoto() != null) {
                    String urls = descuento.getFoto();

                    if(urls != null && (urls != null && !urls.equalsIgnoreCase("")) && urls.toLowerCase().contains("service-host.example") && !urls.toLowerCase().contains("https://")){
                        urls = "https://" + urls;
                    }

                    final String imageUrl = urls;
                    Target target = new Target() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            Log.i("Targets", "Loaded: " + index_logos);
                            // Drops the strong reference now that Picasso has delivered the
                            // result.
                            targets.remove(this);
                            if (bitmap != null) {

                                // index_logos still points at this coupon because the next load
                                // starts only after the increment below.
                                Descuento item_descuento = list_descuentos.get(index_logos);

                                View view = _inflater.inflate(R.layout.item_descuento_img, null);
                                ImageView img_comercio = (ImageView) view.findViewById(R.id.img_comercio);

                                Drawable drawable = new BitmapDrawable(getResources(), bitmap);
                                img_comercio.setBackground(drawable);
                                // The tag carries the coupon so the click handler can pass it to
                                // openCupon.
                                img_comercio.setTag(item_descuento);
                                img_comercio.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openCupon(v.getTag());
                                    }
                                });

                                gridview.addView(view);
                                gridview.invalidate();
                            }
                            // Advances even when the bitmap is null, so one missing image never
                            // stalls the pass.
                            index_logos++;
                            onCargarAlertas();
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // A failed load skips the coupon without adding a view and continues
                            // with the next one.
                            targets.remove(this);
                            index_logos++;
                            onCargarAlertas();
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.i("Targets", "Preparing: " + index_logos);
                        }
                    };
                    targets.add(target);
                    Picasso.with(this)
                            .load(imageUrl)
                            .into(target);
                } else {
                    index_logos++;
                    onCargarAlertas();
                }
            } else {
                // Marks the end of the pass so the check below closes the loader.
                index_logos = -1;
            }
        } else {
            index_logos = -1;
        }

        // Closes the loader only when the pass has ended or there was nothing to show; while
        // images are still loading the dialog stays up.
        if (index_logos == -1) {
            cancelLoader();
        }
    }
    //endregion

    private void openCupon(Object item){
        // Records an analytics event before opening the detail screen.
        mTracker.setScreenName("VER_DESCUENTO");
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("GENERAL")
                .setAction("ENTRO")
                .build());
        Intent intent = new Intent(this, DescuentosVerMas.class);
        // The coupon travels as an extra, so Descuento must be Parcelable or Serializable for
        // putExtra to accept it.
        intent.putExtra("descuento", (Descuento) item);
        intent.putExtra("LOGIN", tipo);
        startActivityForResult(intent, 10);
    }

    /**
     * Redeems only when a session exists for the current account type; otherwise a login message
     * is shown, and the string form of item becomes the descuento parameter.
     */
    private void descargarCupon(Object item){

        if (tipo == Usuario.TIPO_CUENTA_CLIENTE && SessionManager.getUser() != null) {
            DescargarDescuentosTask descuento = new DescargarDescuentosTask();
            descuento.execute(item.toString());
        } else if (tipo == Usuario.TIPO_CUENTA_TECNICO && SessionManager.getTecnico() != null) {
            DescargarDescuentosTask descuento = new DescargarDescuentosTask();
            descuento.execute(item.toString());
        } else {
            message(getResources().getString(R.string.msg_nologindescargardescuento));
        }
    }

    private void showLoader(String msj_carga) {
        // The dialog is created with no title or message and its content replaced by a custom
        // layout, so the text argument is not displayed.
        progressDialog = ProgressDialog.show(this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
    }

    /**
     * Does nothing before the first showLoader; otherwise it cancels and then dismisses the
     * current dialog.
     */
    private void cancelLoader() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a single-button dialog whose button just closes it.
     */
    private void message(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.importante)).setMessage(message).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });
        final AlertDialog alerta = builder.create();
        alerta.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled; results for any other code are ignored.
            case 14215: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Builds the location client only if permission is confirmed again and no
                    // client exists yet, so repeated grants do not create a second client.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                    }
                    permitido = true;
                } else {
                    permitido = false;
                    message("Si no autoriza a la aplicación a acceder a su posición no podra utilzar esta funcionalidad.");
                }
                return;
            }
        }
    }

    //region Location

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for updates every second at balanced power accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Permission is checked again because requestLocationUpdates requires it at call time.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the fix and removes updates, so only one location is taken per connection.
        mLastLocation = location;
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }

    }

    //endregion

}

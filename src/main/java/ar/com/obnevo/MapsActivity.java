/*
 * Runs a map screen in one of two modes, chosen by the "MAPS" extra. In plain mode it shows the
 * device's first location fix, and the confirm button returns that fix's coordinates to the
 * caller. In filter mode ("MAPS_FILTRO") it downloads task types into a spinner. Each selection
 * there searches for technicians near the fix and draws them as markers, and tapping a marker's
 * info window opens that technician. The flow runs in order: onMapReady builds the location
 * client, onConnected asks for updates, and onLocationChanged stores mLastLocation, which later
 * searches and nextActivity read. Background network callbacks hand parsed lists to the main
 * thread through publishProgress.
 */
package ar.com.obnevo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.xml.XMLTareas;
import ar.com.obnevo.xml.XMLTecnico;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own callback for map readiness, Play services connection and location
 * updates, so `this` is what gets passed to getMapAsync, the client builder and
 * requestLocationUpdates.
 */
public class MapsActivity extends FragmentActivity  implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMarkerClickListener,
        LocationListener {
    private final static String TAG = "OBNEVO";
    private Tracker mTracker;
    /**
     * Holds the technicians from the latest search. Values stored in markers are indexes into this
     * list, so the two must always be replaced together.
     */
    private List<Tecnico> list;
    /**
     * Shown only in filter mode. It stays up until closeLoader runs after a search result, an
     * error, or the OK button of a message dialog.
     */
    private ProgressDialog progressDialog = null;
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Null until the first fix arrives. Because onLocationChanged stops updates after that fix,
     * this keeps the first position for the rest of the screen's life.
     */
    Location mLastLocation;
    /**
     * Own-position marker, kept so a new fix can remove it before adding another.
     */
    Marker mCurrLocationMarker;
    private boolean permitido = false;

    /**
     * True only when the intent carried "MAPS" with the value "MAPS_FILTRO". It decides the zoom,
     * whether a search runs, and what nextActivity does.
     */
    private boolean isFiltro = false;
    private SpinnerAdapterTipoTarea adp_tarea;
    /**
     * Task types parsed from the server. A spinner position is used directly as an index into this
     * list.
     */
    private ArrayList<TiposDeTareas> listTareas;
    private Spinner sp_tipotarea;
    /**
     * One icon resource per spinner position, built before the adapter that reads it. It has one
     * more slot than listTareas has entries.
     */
    private Integer[] imageArray;

    /**
     * Maps each drawn marker's position to that technician's index in list. It is null before the
     * first result and while a search is running.
     */
    private Hashtable<LatLng, Integer> markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.maps);
        // The map comes from the layout fragment. getMapAsync calls onMapReady later, so mMap must
        // not be used before then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);


        mapFragment.getMapAsync(this);

        if (getIntent().getExtras() != null) {
            // A missing extras bundle, a missing key, or any other value leaves the screen in
            // plain mode.
            if (getIntent().getExtras().containsKey("MAPS") &&
                    getIntent().getExtras().get("MAPS").toString().equals("MAPS_FILTRO")) {
                isFiltro = true;
                // The spinner is looked up only in filter mode. sp_tipotarea stays null otherwise,
                // and nextActivity and SearchTecnicosTask test for that.
                sp_tipotarea = (Spinner) findViewById(R.id.sp_tipotarea);
                sp_tipotarea.setVisibility(View.VISIBLE);
            }
        }

        LinearLayout confirmar = (LinearLayout) this.findViewById(R.id.btn_next);
        // The confirm button is the only way forward from this screen. nextActivity decides where
        // to go and always finishes the activity.
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextActivity();
            }
        });

        if (isFiltro) {
            // The dialog is shown with no title or message, and its content is replaced by a
            // custom layout.
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
            // Task types load first. Technician searches start only after the spinner is filled
            // and a type is selected.
            new SearchTiposTask().execute();
        }

        // On a device without permission this sends the request. The answer comes to
        // onRequestPermissionsResult, not back to this call.
        checkLocationPermission();
        //GOOGLE ANALATICS
        ObnevoApplication application = (ObnevoApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Tags the analytics tracker with this screen's name.
        mTracker.setScreenName("PANT_MAPA");
        ManagerBitacoraServer managerBitacora = new ManagerBitacoraServer();
        StringBuilder sb = new StringBuilder();
        // Builds a query-string fragment for the action log. When no session user exists the user
        // id is sent as "0", and Observacion is left empty.
        sb.append("&Usuario=").append(SessionManager.getUser() != null ? SessionManager.getUser().getIdUsuSistema() : "0")
                .append("&Accion=").append("3")
                .append("&Pantalla=").append("107")
                .append("&Observacion=");
        managerBitacora.sendAcciones(sb.toString());
    }

    /**
     * Returns true and sets permitido when fine location is already granted. Otherwise it asks for
     * it and returns false, and the outcome arrives later in onRequestPermissionsResult.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Both branches send the same request. The code 14215 is what
                // onRequestPermissionsResult switches on to recognise the answer.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        14215);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        14215);
            }
            // A false result means the decision is pending, not refused.
            permitido = false;
            return false;
        } else {
            permitido = true;
            return true;
        }
    }

    /**
     * Once the map exists, location is enabled only if permission is already held. Otherwise
     * onRequestPermissionsResult does this after the user answers. It also installs the
     * info-window click handler that links markers back to technicians.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        //Initialize Google Play Services
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Building and connecting the client leads to onConnected, which asks for the
                // location fix.
                buildGoogleApiClient();
                mMap.setMyLocationEnabled(true);
            }
        } else {
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // No table before the first results or while a search runs
                if (markers == null) {
                    return;
                }
                // Markers are looked up by their LatLng, which Hashtable compares by value. A
                // marker drawn from this search finds the index it was stored with.
                Integer pos = markers.get(marker.getPosition());
                if (pos != null) {
                    // The index is valid only for the list that built markers. Each search
                    // clears both when it starts and replaces them in onProgressUpdate.
                    openTecnico(MapsActivity.this.list.get(pos));
                }
            }
        });
    }

    /**
     * Registers this activity for connection callbacks and failures and adds the fused location
     * API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // connect returns at once. onConnected runs when the link is up, and nothing is requested
        // before that.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for updates every second. onLocationChanged removes them after the first fix, and
        // onDestroy if none came.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are requested only with permission held. Without it this connection produces no
        // fix, and mLastLocation stays null.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }


    /**
     * Handles the first fix. It stores the fix, replaces the own-position marker, centres the
     * camera and then stops further updates.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Without this removal, every fix would leave another own-position marker behind.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Mi ubicación");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        mCurrLocationMarker = mMap.addMarker(markerOptions);
        // The camera is moved to the point first and then zoomed. Filter mode uses 11, a wider
        // view for nearby technicians, and plain mode uses 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        if (isFiltro)
            mMap.animateCamera(CameraUpdateFactory.zoomTo(11.0F));
        else
            mMap.animateCamera(CameraUpdateFactory.zoomTo(15.0F));
        // Removing updates here makes the screen use a single fix. Later movement of the device
        // does not change mLastLocation.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * The updates asked for in onConnected end with the screen, whether or not a fix arrived.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when permission was never granted, so there are no updates to remove.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Returning false leaves the map's default marker handling in place, so a tap still shows the
     * marker's info window.
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {

        return false;
    }


    /**
     * Handles the answer to request 14215. On grant it builds the location client if onMapReady
     * could not, and turns on the location layer. On denial or a cancelled request, the grant
     * array is empty or not granted and a warning dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 14215: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: enable the location layer.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // onMapReady may already have built the client when permission was held.
                        // This check avoids a second client and a second connection.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        mMap.setMyLocationEnabled(true);
                    }
                    permitido = true;
                } else {
                    // Permission denied: warn the user.
                    permitido = false;
                    // No new request is sent after a denial. The screen works without a fix, and
                    // searches then send "0" coordinates.
                    message("Si no autoriza a la aplicación a acceder a su posición no podra utilzar esta funcionalidad.");
                }
                return;
            }
        }
    }

    /**
     * Passes the technician's name and system user id under "nombre" and "id", and starts
     * TecnicoAcivity with request code 10.
     */
    private void openTecnico(Tecnico tecnico) {
        Intent intent = new Intent(this, TecnicoAcivity.class);
        intent.putExtra("nombre", tecnico.getNombre());
        intent.putExtra("id", tecnico.getIdUsuSistema());
        startActivityForResult(intent, 10);
    }

    /**
     * In filter mode it opens TecnicosList with a filter built from the selected task type and the
     * fix. In plain mode it returns the fix to the caller. Either way this screen finishes.
     */
    private void nextActivity() {
        if (isFiltro) {
            // A fresh filter gets defaults: an empty name and "0" for task type, province,
            // locality and both coordinates. That way every field has a value before it is passed
            // on.
            DatosFiltroTecnico datos = new DatosFiltroTecnico();
            if (datos.getNombre() == null)
                datos.setNombre("");
            if (datos.getIdtipotarea() == null)
                datos.setIdtipotarea("0");
            if (datos.getIdprovincia() == null)
                datos.setIdprovincia("0");
            if (datos.getIdlocalidad() == null)
                datos.setIdlocalidad("0");
            if (datos.getLatitud() == null)
                datos.setLatitud("0");
            if (datos.getLongitud() == null)
                datos.setLongitud("0");
            // Until the task types load the spinner has no selection and the type stays "0".
            if (sp_tipotarea != null && sp_tipotarea.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
                datos.setIdtipotarea(listTareas.get(sp_tipotarea.getSelectedItemPosition()).getId());
            if (mLastLocation != null) {
                // The coordinates become strings by concatenation. For example, a latitude of
                // -34.6 becomes "-34.6".
                datos.setLatitud("" + mLastLocation.getLatitude());
                datos.setLongitud("" + mLastLocation.getLongitude());
            }



            // The filter object travels in the intent under BUSCADOR_DATOSFILTRO.
            Intent intent = new Intent(this, TecnicosList.class);
            intent.putExtra("BUSCADOR_DATOSFILTRO", datos);
            startActivity(intent);
        } else if (mLastLocation != null) {

            // In non-filter mode the coordinates of the fix from onLocationChanged go back as
            // doubles under latitud and longitud. Without a fix the map closes with no result.
            Intent intent = new Intent();
            // Plain mode only. The caller reads these two doubles with RESULT_OK.
            intent.putExtra("latitud", mLastLocation.getLatitude());
            intent.putExtra("longitud", mLastLocation.getLongitude());
            setResult(Activity.RESULT_OK, intent);

        }

        // Without a fix in plain mode, finish runs with no result set, and the caller gets the
        // default cancelled result.
        finish();
    }


    /**
     * Can be called any number of times. It does nothing when the dialog was never created or is
     * already dismissed.
     */
    private void closeLoader() {
        //cerramos progress bar
        Log.i(TAG, "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows an alert with the given text. It is posted to the UI thread because it is also called
     * from network callbacks. Pressing OK also closes the loader, so an error never leaves the
     * progress dialog up once it is acknowledged.
     */
    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                closeLoader();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Spinner adapter for task types that shows each type's text with an icon. The icon for
     * position pos comes from imageArray[pos].
     */
    public class SpinnerAdapterTipoTarea extends ArrayAdapter<TiposDeTareas> {
        private Context ctx;
        private ArrayList<TiposDeTareas> contentArray;

        public SpinnerAdapterTipoTarea(Context context, ArrayList<TiposDeTareas> contentArray) {
            // The parent class gets the same row layout and text view id, so its default getView
            // and getItem agree with the custom rows.
            super(context, R.layout.spinner_item_tareas, R.id.spinner_text, contentArray);
            ctx = context;
            this.contentArray = contentArray;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        @Override
        public TiposDeTareas getItem(int pos) {
            return super.getItem(pos);
        }

        /**
         * Inflates a new row on every call and ignores the recycled view. The text is the type's
         * toString. The icon lookup requires imageArray to have at least as many entries as
         * contentArray, which onProgressUpdate makes sure of by building it first.
         */
        public View getCustomView(int pos, View cnvtView, ViewGroup prnt) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mySpinner = inflater.inflate(R.layout.spinner_item_tareas, prnt, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_text);
            main_text.setText(contentArray.get(pos).toString());

            ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.spinner_icon);
            left_icon.setImageResource(imageArray[pos]);

            return mySpinner;
        }
    }

    /**
     * Downloads the task types. doInBackground only queues the request. The OkHttp callback parses
     * the reply and, if there are any types, publishes "tareas", so the spinner is filled on the
     * main thread.
     */
    class SearchTiposTask extends AsyncTask<String, String, String> {

        protected void onPostExecute() {
        }

        @Override
        protected String doInBackground(String... args) {

            OkHttpClient mOkHttpClient = new OkHttpClient();
            // newBuilder copies the client with 30-second connect, write and read timeouts, and
            // the copy replaces the original.
            mOkHttpClient = mOkHttpClient.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            String url_tipotareas = "https://www.servicios-tecnicos.example/Controladores/TareasTipo.ashx?" + "nombre=";


            // The nombre parameter is sent empty.
            Request request = new Request.Builder().url(url_tipotareas).build();
            Call call = mOkHttpClient.newCall(request);
            // enqueue runs the call on OkHttp's own thread and returns at once. So doInBackground
            // returns null before any reply, and the callbacks do all the work.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.d(TAG, "ERROR " + e.getMessage());
                    // A network failure only shows the generic send-error message. The spinner
                    // gets no adapter, and the loader closes when the user presses OK.
                    message(getResources().getString(R.string.msg_errordeenvio));
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    try {
                        if (response.isSuccessful()) {

                            Log.v(TAG, "Was successful!");
                            XMLTareas xml = new XMLTareas();
                            try {
                                listTareas = (ArrayList<TiposDeTareas>) xml.parse(response.body().byteStream());
                                // A null or empty list publishes nothing, so the spinner has no
                                // items and no search is ever started.
                                if (listTareas != null && listTareas.size() > 0) {
                                    publishProgress("tareas");
                                }
                            } catch (XmlPullParserException e) {
                                Log.v(TAG, e.getMessage());
                                message(getResources().getString(R.string.msg_errordeenvio));
                            }

                        } else {
                            Log.v(TAG, "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception caught: ", e);
                        message(e.getMessage());
                    }

                    // This log line runs after every path, whether the reply succeeded or failed.
                    Log.d(TAG, "RESPONSE " + response.hashCode());

                }

            });

            return null;
        }

        /**
         * Runs on the main thread via publishProgress. It builds the icon table, attaches the
         * adapter, and wires each selection to a technician search.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("tareas")) {

                // One extra slot is allocated. The loop below runs from 0 up to and including
                // size, so it writes size + 1 entries.
                imageArray = new Integer[listTareas.size() + 1];
                //CONFIGURAMOS LAS IMAGENES
                if (listTareas.size() > 0) {
                    int i = 0;
                    // Slot 0 always gets ic_sintarea, whatever listTareas.get(0) is. Slots 1 to
                    // size-1 get the icon for their type's id from "1" to "25", and any other id
                    // falls back to rubro_13_reparaciones. The last slot, i == size, also takes
                    // that fallback. For example, ids "0", "4", "99" give [ic_sintarea,
                    // rubro_04_gas, rubro_13_reparaciones, rubro_13_reparaciones].
                    while (i <= listTareas.size()){
                        if (i == 0)
                            imageArray[i++] = R.drawable.ic_sintarea;
                        else if (i < listTareas.size() && listTareas.get(i).getId().equalsIgnoreCase("1"))
                            imageArray[i++] = R.drawable.rubro_01_alarma;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("2"))
                            imageArray[i++] = R.drawable.rubro_02_herreria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("3"))
                            imageArray[i++] = R.drawable.rubro_03_vidrieria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("4"))
                            imageArray[i++] = R.drawable.rubro_04_gas;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("5"))
                            imageArray[i++] = R.drawable.rubro_05_electricidad;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("6"))
                            imageArray[i++] = R.drawable.rubro_06_refrigeracion;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("7"))
                            imageArray[i++] = R.drawable.rubro_07_plomeria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("8"))
                            imageArray[i++] = R.drawable.rubro_08_albanileria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("9"))
                            imageArray[i++] = R.drawable.rubro_09_pintureria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("10"))
                            imageArray[i++] = R.drawable.rubro_10_seguridad;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("11"))
                            imageArray[i++] = R.drawable.rubro_11_carpinteria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("12"))
                            imageArray[i++] = R.drawable.rubro_12_cerrajeria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("13"))
                            imageArray[i++] = R.drawable.rubro_13_reparaciones;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("14"))
                            imageArray[i++] = R.drawable.rubro_14_seco;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("15"))
                            imageArray[i++] = R.drawable.rubro_15_arquitectura;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("16"))
                            imageArray[i++] = R.drawable.rubro_16_ingenieria;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("17"))
                            imageArray[i++] = R.drawable.rubro_17_desinfecciones;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("18"))
                            imageArray[i++] = R.drawable.rubro_18_demoliciones;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("19"))
                            imageArray[i++] = R.drawable.rubro_19_jardin;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("20"))
                            imageArray[i++] = R.drawable.rubro_20_electronica;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("21"))
                            imageArray[i++] = R.drawable.rubro_21_electrodomesticos;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("22"))
                            imageArray[i++] = R.drawable.rubro_22_energia;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("23"))
                            imageArray[i++] = R.drawable.rubro_23_maestro;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("24"))
                            imageArray[i++] = R.drawable.rubro_24_limpieza;
                        else if (i < listTareas.size() &&listTareas.get(i).getId().equalsIgnoreCase("25"))
                            imageArray[i++] = R.drawable.rubro_25_carpmeta;
                        else imageArray[i++] = R.drawable.rubro_13_reparaciones;
                    }

                }

                // The adapter must be set only after imageArray is filled, because getCustomView
                // reads it for every row.
                adp_tarea = new SpinnerAdapterTipoTarea(MapsActivity.this, listTareas);
                sp_tipotarea.setAdapter(adp_tarea);
                sp_tipotarea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The selected position indexes listTareas directly. Its id becomes
                        // args[0] of a new search, so each selection triggers a fresh request.
                        new SearchTecnicosTask().execute("" + listTareas.get(position).getId());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        }

    }

    /**
     * Searches technicians for one task type around the fix. doInBackground clears the previous
     * results, queues the request and returns. The callback parses the list into `list` and
     * publishes "resultado", and onProgressUpdate redraws the map from it.
     */
    class SearchTecnicosTask extends AsyncTask<String, String, String> {

        protected void onPostExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            // Cleared before the new request, the markers' table too, so a tap on a marker still
            // on the map opens nothing until onProgressUpdate draws the new results.
            markers = null;
            list = null;
            // The same defaults as nextActivity: an empty name and "0" everywhere else.
            DatosFiltroTecnico datos = new DatosFiltroTecnico();
            if (datos.getNombre() == null)
                datos.setNombre("");
            if (datos.getIdtipotarea() == null)
                datos.setIdtipotarea("0");
            if (datos.getIdprovincia() == null)
                datos.setIdprovincia("0");
            if (datos.getIdlocalidad() == null)
                datos.setIdlocalidad("0");
            if (datos.getLatitud() == null)
                datos.setLatitud("0");
            if (datos.getLongitud() == null)
                datos.setLongitud("0");
            if (sp_tipotarea != null) {
                // The spinner exists only in filter mode. Only then does the task type come from
                // args[0]; otherwise it stays "0".
                datos.setIdtipotarea(args[0]);
            }
            if (mLastLocation != null) {
                datos.setLatitud("" + mLastLocation.getLatitude());
                datos.setLongitud("" + mLastLocation.getLongitude());
            }

            // This client keeps OkHttp's default timeouts, unlike the task-type request.
            OkHttpClient mOkHttpClient = new OkHttpClient();
            // The filter values go into the query as plain text. For example, task "4" with a fix
            // at -34.6, -58.4 sends Nombre= (empty), TipoTarea=4, Provincia=0, Latitud=-34.6,
            // Longitud=-58.4 and Localidad=0. Usuario is always 0.
            String url_lugares_cercanos = "https://www.servicios-tecnicos.example/Controladores/Cuentas/TecnicosLeerLista.ashx?" +
                    "Nombre=" + datos.getNombre() +
                    "&Usuario=0" +
                    "&TipoTarea=" + datos.getIdtipotarea() +
                    "&Provincia=" + datos.getIdprovincia() +
                    "&Latitud=" + datos.getLatitud() +
                    "&Longitud=" + datos.getLongitud() +
                    "&Localidad=" + datos.getIdlocalidad();

            Request request = new Request.Builder().url(url_lugares_cercanos).build();
            Call call = mOkHttpClient.newCall(request);
            // As with the task types, the reply is handled on OkHttp's thread after doInBackground
            // has already returned.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {

                    // On failure the loader is closed and the error text shown. markers stays
                    // null, so old markers on the map open nothing.
                    closeLoader();
                    message("Error: " + e.getMessage());
                    Log.d(TAG, "ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    try {
                        if (response.isSuccessful()) {

                            Log.v(TAG, "Was successful!");

                            XMLTecnico xml = new XMLTecnico();
                            try {
                                // A reply that cannot be parsed publishes no progress; the loader
                                // is closed and the error shown instead.
                                list = (List<Tecnico>) xml.parse(response.body().byteStream());

                                // Publishing goes through the task, so onProgressUpdate runs on
                                // the main thread, where the map can be changed.
                                SearchTecnicosTask.this.publishProgress("resultado");

                            } catch (XmlPullParserException e) {
                                Log.e(TAG, "Exception caught: ", e);
                                closeLoader();
                                message("Error: " + e.getMessage());

                            }

                        } else {
                            Log.v(TAG, "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            // A non-success HTTP status shows a fixed text rather than the
                            // server's reply.
                            closeLoader();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception caught: ", e);
                        closeLoader();
                        message("Error: " + e.getMessage());
                    }
                    Log.d(TAG, "RESPONSE " + response.hashCode());

                }

            });

            return null;
        }

        /**
         * Redraws the map from `list`. It builds a new markers table, clears the map, adds one
         * marker per technician with usable coordinates, centres on the fix, and closes the
         * loader.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("resultado")) {
                // The new table is created before any marker is added. Info-window taps then see
                // only this search's indexes.
                markers = new Hashtable<LatLng, Integer>();
                // clear removes every marker, the own-position marker from onLocationChanged
                // included. After a search, only technicians are shown.
                mMap.clear();
                if (list.size() == 0) {
                    // An empty result still goes through the rest of the method, so the map stays
                    // cleared and the loader still closes.
                    message(getResources().getString(R.string.msg_sintecnicos));
                }
                for (int i = 0; i < list.size(); i++) {
                    Tecnico tecnico = list.get(i);
                    // A technician is skipped when either coordinate is unset or exactly 0. Such a
                    // technician has no marker and cannot be opened from the map.
                    if (tecnico.getLatitud() != null && tecnico.getLongitud() != null
                            && tecnico.getLatitud() != 0 && tecnico.getLongitud() != 0) {
                        BitmapDescriptor icon;
                        // Type 0 and any type outside 1 to 25 get the magenta pin. Types 1 to 25
                        // get their own pin.
                        if (tecnico.getIdTipoTarea() == 0) {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_magenta);
                        } else if (tecnico.getIdTipoTarea() == 1)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_01_alarma);
                        else if (tecnico.getIdTipoTarea() == 2)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_02_herreria);
                        else if (tecnico.getIdTipoTarea() == 3)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_03_vidrieria);
                        else if (tecnico.getIdTipoTarea() == 4)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_04_gas);
                        else if (tecnico.getIdTipoTarea() == 5)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_05_electricidad);
                        else if (tecnico.getIdTipoTarea() == 6)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_06_refrigeracion);
                        else if (tecnico.getIdTipoTarea() == 7)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_07_plomeria);
                        else if (tecnico.getIdTipoTarea() == 8)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_08_albanileria);
                        else if (tecnico.getIdTipoTarea() == 9)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_09_pintureria);
                        else if (tecnico.getIdTipoTarea() == 10)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_10_seguridad);
                        else if (tecnico.getIdTipoTarea() == 11)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_11_carpinteria);
                        else if (tecnico.getIdTipoTarea() == 12)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_12_cerrajeria);
                        else if (tecnico.getIdTipoTarea() == 13)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_13_reparaciones);
                        else if (tecnico.getIdTipoTarea() == 14)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_14_seco);
                        else if (tecnico.getIdTipoTarea() == 15)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_15_arquitectura);
                        else if (tecnico.getIdTipoTarea() == 16)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_16_ingenieria);
                        else if (tecnico.getIdTipoTarea() == 17)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_17_desinfecciones);
                        else if (tecnico.getIdTipoTarea() == 18)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_18_demoliciones);
                        else if (tecnico.getIdTipoTarea() == 19)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_19_jardin);
                        else if (tecnico.getIdTipoTarea() == 20)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_20_electronica);
                        else if (tecnico.getIdTipoTarea() == 21)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_21_electrodomesticos);
                        else if (tecnico.getIdTipoTarea() == 22)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_22_energia);
                        else if (tecnico.getIdTipoTarea() == 23)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_23_maestro);
                        else if (tecnico.getIdTipoTarea() == 24)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_24_limpieza);
                        else if (tecnico.getIdTipoTarea() == 25)
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.gps_25_carpmeta);
                        else
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_magenta);

                        // The technician's name is the marker title, and the task-type name is the
                        // snippet shown in the info window.
                        LatLng ll = new LatLng(tecnico.getLatitud(), tecnico.getLongitud());
                        Marker markerTecnico = mMap.addMarker(new MarkerOptions()
                                .position(ll)
                                .title(tecnico.getNombre())
                                .icon(icon)
                                .snippet(tecnico.getNomTipoTarea()));

                        // The key is the position the marker reports, and the value is the index
                        // into list, not a count of drawn markers. If two technicians share a
                        // position, the later index replaces the earlier one.
                        markers.put(markerTecnico.getPosition(), i);
                    }
                }


                //AJUSTAMOS LA CAMARA
                if (mLastLocation != null) {
                    // Zoom 10 is wider than the 11 used for the first fix in filter mode. Without
                    // a fix, the camera stays where it was.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 10.0F));
                }
                // The loader closes only after the markers are drawn. The result path reaches the
                // user with no other close call.
                closeLoader();


            }
        }

    }
}

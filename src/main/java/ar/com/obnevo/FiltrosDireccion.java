/*
 * Screen where the user chooses a province, a city and a task type, may type a name, and then
 * opens the technician list with those choices. On creation it shows a shared loading dialog and
 * chains OkHttp requests: first task types, then provinces once task types load or fail, then the
 * cities of whichever province the spinner selects. Each AsyncTask only enqueues its call. The
 * OkHttp callback parses the XML into a field list and calls publishProgress, so each adapter is
 * built on the UI thread in onProgressUpdate. The progress dialog, the three lists, the adapters
 * and imageArray are activity fields shared by these callbacks.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.xml.XMLCities;
import ar.com.obnevo.xml.XMLProvincia;
import ar.com.obnevo.xml.XMLTareas;

import com.google.android.gms.analytics.Tracker;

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

public class FiltrosDireccion extends Activity {

    private static final String TAG = "TECNIAPP";
    /**
     * Root of every request. Each task appends a controller path to it and, where needed, a query
     * string.
     */
    private static final String URL_BASE = "https://www.tecniapp.example";

    /**
     * One dialog is shared by all requests. showLoader reuses it while it is visible, and the
     * first closeLoader call dismisses it, whichever request that call comes from.
     */
    private ProgressDialog progressDialog = null;
    private EditText edt_nombre;
    private Spinner sp_prov, sp_ciudad, sp_tipotarea;
    /**
     * These adapters are rebuilt each time their list arrives rather than updated in place. The
     * city adapter is also emptied through listciudad when the province changes.
     */
    private ArrayAdapter<Provincia> adp_prov;
    private ArrayAdapter<City> adp_localidad;
    private SpinnerAdapterTipoTarea adp_tarea;

    /**
     * Assigned on the OkHttp callback thread and read on the UI thread once the matching progress
     * value is published. Each list is handed directly to its ArrayAdapter, so clearing listciudad
     * empties the city adapter's data.
     */
    private List<Provincia> listprov = null;
    private List<City> listciudad = null;
    private ArrayList<TiposDeTareas> listTareas;
    /**
     * Icon resource ids indexed by position in the task-type adapter. The array is filled before
     * that adapter is created because getCustomView reads it for every row.
     */
    private Integer[] imageArray = null;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_filtro_direccion);
        getActionBar().setIcon(R.drawable.ico);
        ImageView btn_prov = (ImageView)findViewById(R.id.btn_prov);
        ImageView btn_localidad = (ImageView)findViewById(R.id.btn_localidad);

        edt_nombre = (EditText) findViewById(R.id.edt_comercio);
        sp_prov = (Spinner)findViewById(R.id.sp_prov);
        sp_ciudad = (Spinner)findViewById(R.id.sp_ciudad);
        sp_tipotarea = (Spinner)findViewById(R.id.sp_tipotarea);



        // Manual reload: it repeats the province request made after the task types and builds a
        // new province adapter with a new selection listener.
        btn_prov.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLoader();
                new ListaProvTask().execute();
            }
        });
        btn_localidad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Needs a selected province; while the province spinner is empty it does nothing.
                if (sp_prov.getSelectedItem() == null)
                    return;
                // Reloads the cities of the currently selected province. The province code is sent
                // as text in the query string.
                showLoader();
                new ListaCiudadTask().execute(""+(((Provincia)sp_prov.getSelectedItem()).getCodigo()));
            }
        });


        LinearLayout btn_continuar = (LinearLayout) findViewById(R.id.btn_continuar);
        btn_continuar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onContinuar();
            }
        });

        // This loader stays up through the whole task-type request, because SearchTiposTask never
        // closes it. The province reply that follows is what dismisses it.
        showLoader();
        new SearchTiposTask().execute();

        // Obtain the shared Tracker instance.
        ObnevoApplication application = (ObnevoApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // This only sets the screen name on the tracker. No hit is sent here.
        mTracker.setScreenName("PANT_FILTROS");

        // Query fragment for the action log. It holds the session user's id, or "0" with no user,
        // then fixed action and screen codes and an empty observation. For user id 57 it reads
        // "&Usuario=57&Accion=3&Pantalla=106&Observacion=".
        String dato = "&Usuario="+(SessionManager.getUser()!=null?SessionManager.getUser().getIdUsuSistema():"0")
                +"&Accion="+"3"
                +"&Pantalla="+"106"
                +"&Observacion=";
        new ManagerBitacoraServer().sendAcciones(dato);
    }

    private void onContinuar() {
        // Built each time Continue is tapped, from the spinners' current selections at that
        // moment.
        DatosFiltroTecnico datosFiltroTecnico = new DatosFiltroTecnico();
        // A spinner with no selection (still empty, or its load failed) sends "0", as the map
        // does for what it does not filter. The province and city ids come from the current
        // selection, not from the typed name.
        datosFiltroTecnico.setIdlocalidad(sp_ciudad.getSelectedItem() != null ? ((City)sp_ciudad.getSelectedItem()).getId() : "0");
        datosFiltroTecnico.setIdprovincia(sp_prov.getSelectedItem() != null ? ((Provincia)sp_prov.getSelectedItem()).getCodigo() : "0");
        datosFiltroTecnico.setIdtipotarea(sp_tipotarea.getSelectedItem() != null ? ((TiposDeTareas)sp_tipotarea.getSelectedItem()).getId() : "0");
        // The name is copied as typed, without trimming. An empty field gives an empty string.
        datosFiltroTecnico.setNombre(edt_nombre.getText().toString());
        Intent intent = new Intent(this, TecnicosList.class);
        intent.putExtra("BUSCADOR_DATOSFILTRO", datosFiltroTecnico);
        // finish is not called, so this screen stays on the back stack and the user can come back
        // and change the filter.
        startActivity(intent);
    }

    private void showLoader() {
        // If a dialog is already showing, a second request does not open another one. It just logs
        // and relies on the existing dialog.
        if(progressDialog != null && progressDialog.isShowing()){
            Log.i(TAG, "progressDialog != null && progressDialog.isShowing()");
        }else{
            Log.i(TAG, "showLoader");
            // ProgressDialog.show creates and displays the dialog at once, with no title or
            // message. setContentView then replaces its stock content with the app's progress
            // layout.
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    private void closeLoader(){
        // Called from OkHttp callback threads as well as the UI thread. When no dialog is visible
        // it does nothing beyond logging.
        Log.i(TAG, "closeLoader");
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    private void message(final String mensaje) {
        // Callers are OkHttp callbacks on background threads, so the dialog is built inside
        // runOnUiThread. Each call shows its own dialog, so several failures show several dialogs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FiltrosDireccion.this);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            // The listener is empty. The positive button dismisses the dialog by
                            // itself.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Loads the province list. doInBackground only enqueues the call, so the result arrives
     * through the OkHttp callback and publishProgress.
     */
    class ListaProvTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            String url = new StringBuilder(URL_BASE).append("/Controladores/Provincias.ashx").toString();
            Request request = new Request.Builder().url(url).build();
            Call call = client.newCall(request);
            // enqueue runs the request on OkHttp's own dispatcher thread, so both callbacks below
            // run off the UI thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On failure the loader is closed and the exception text is shown. The
                    // province spinner keeps whatever adapter it had.
                    closeLoader();
                    Log.d(TAG, "ERROR "+e.getMessage());
                    message(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closed first, so the dialog goes away whether the status is successful,
                    // parsing fails or reading the body fails.
                    closeLoader();
                    try {
                        Log.d(TAG, "RESPONSE "+response.hashCode());
                        // isSuccessful covers HTTP 200–299 only. Any other status shows a generic
                        // text and publishes nothing.
                        if (response.isSuccessful()) {
                            Log.v(TAG, "Was successful!");

                            XMLProvincia parser = new XMLProvincia();
                            try {
                                // Unchecked cast of the parse result. If XmlPullParserException is
                                // thrown, listprov keeps its previous value and nothing is
                                // published.
                                listprov = (List) parser.parse(response.body().byteStream());

                                // publishProgress hands control back to the UI thread, where
                                // onProgressUpdate builds the adapter from listprov.
                                publishProgress("provincia");

                            } catch (XmlPullParserException e) {
                                message("Error: " + e.getMessage());
                            }
                        } else {
                            Log.v(TAG, "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        // Reached when reading the response body throws, for example when the
                        // connection drops mid-stream.
                        Log.e(TAG, "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    Log.d(TAG, "RESPONSE "+response.hashCode());
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            // This task publishes only "provincia", so the check just guards the adapter rebuild.
            if (values[0].equalsIgnoreCase("provincia")) {
                // The new adapter wraps listprov itself. The cast in getDropDownView needs
                // spinner_item to have a TextView as its root.
                adp_prov = new ArrayAdapter<Provincia>(FiltrosDireccion.this,
                            R.layout.spinner_item,
                            listprov) {
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        // Only drop-down rows are recolored, magenta text on white. The closed
                        // spinner shows spinner_item unchanged.
                        View view = super.getDropDownView(position, convertView, parent);

                        TextView tv = (TextView) view;
                        tv.setTextColor(getResources().getColor(R.color.color_magenta_logo));
                        tv.setBackgroundColor(getResources().getColor(R.color.color_blanco));
                        return view;
                    }
                };
                sp_prov.setAdapter(adp_prov);
                // The spinner reports the first item of a new adapter as selected. So building
                // this adapter also triggers a city request for the first province.
                sp_prov.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The old cities are emptied before the new request, so the city spinner
                        // shows nothing while loading. Because adp_localidad wraps listciudad,
                        // notifyDataSetChanged is what makes the spinner redraw empty.
                        if(listciudad!=null)
                            listciudad.clear();

                        if(adp_localidad!=null)
                            adp_localidad.notifyDataSetChanged();

                        if(position >= 0){
                            // Every selection starts a new city request for the selected
                            // province's code.
                            showLoader();
                            new ListaCiudadTask().execute(""+(((Provincia)sp_prov.getSelectedItem()).getCodigo()));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        if(listciudad!=null)
                            listciudad.clear();
                    }

                });
            }

        }

        protected void onPostExecute() {

        }
    }

    /**
     * Loads the cities of one province. params[0] must be the province code as text. It uses the
     * same enqueue-and-publish pattern as ListaProvTask.
     */
    class ListaCiudadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            // nombre is always empty, and the code is appended without URL encoding. For province
            // code "6" the path is "/Controladores/Localidades.ashx?nombre=&provincia=6".
            String url = new StringBuilder(URL_BASE).append("/Controladores/Localidades.ashx")
                    .append("?nombre=")
                    .append("&provincia=").append(params[0])
                    .toString();
            Request request = new Request.Builder().url(url).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    closeLoader();
                    Log.d(TAG, "ERROR "+e.getMessage());
                    message(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As with provinces, the loader closes before the outcome is known.
                    closeLoader();
                    try {
                        Log.d(TAG, "RESPONSE "+response.hashCode());
                        if (response.isSuccessful()) {
                            Log.v(TAG, "Was successful!");

                            XMLCities parser = new XMLCities();
                            try {
                                // listciudad is replaced by a new list. The old adapter keeps its
                                // old list until onProgressUpdate builds a new adapter. On a parse
                                // error the list keeps its previous, possibly cleared, contents.
                                listciudad = (List) parser.parse(response.body().byteStream());
                                publishProgress("ciudad");

                            } catch (XmlPullParserException e) {
                                message("(ERROR) " + e.getMessage());
                            }
                        } else {
                            Log.v(TAG, "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    Log.d(TAG, "RESPONSE "+response.hashCode());
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            if(values[0].equalsIgnoreCase("ciudad")) {
                // A new adapter is built on each reply, styled like the province drop-down.
                adp_localidad = new ArrayAdapter<City>(FiltrosDireccion.this,
                        R.layout.spinner_item,
                        listciudad) {
                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        View view = super.getDropDownView(position, convertView, parent);

                        TextView tv = (TextView) view;
                        tv.setTextColor(getResources().getColor(R.color.color_magenta_logo));
                        tv.setBackgroundColor(getResources().getColor(R.color.color_blanco));

                        return view;
                    }
                };
                sp_ciudad.setAdapter(adp_localidad);
                // The listener does nothing. The chosen city is only read when Continue is tapped.
                sp_ciudad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                               int position, long id) {
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        }

        protected void onPostExecute() {
        }
    }

    /**
     * Loads the task types and then triggers the province load. Unlike the other two tasks it
     * never closes the loader itself.
     */
    class SearchTiposTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // The nombre parameter is sent empty.
            String url = new StringBuilder(URL_BASE).append("/Controladores/TareasTipo.ashx")
                    .append("?nombre=").toString();
            Request request = new Request.Builder().url(url).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "ERROR "+e.getMessage());
                    // Task-type failures show a fixed string resource instead of the exception
                    // text shown by the province and city requests. Provinces are still requested.
                    message(getResources().getString(R.string.msg_errordeenvio));
                    publishProgress("sintareas");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // There is no closeLoader here. The dialog opened in onCreate stays up until
                    // the province reply.
                    try {
                        if (response.isSuccessful()) {
                            Log.v(TAG, "Was successful!");

                            XMLTareas parser = new XMLTareas();
                            try {
                                // The parse result is cast unchecked. The parser always puts the
                                // "Elija un rubro" entry first, so a parsed list is never empty.
                                listTareas = (ArrayList) parser.parse(response.body().byteStream());
                                // With a null or empty list nothing is published, so neither the
                                // task-type adapter nor the province request follows from this
                                // reply.
                                if(listTareas!=null && listTareas.size()>0){
                                        publishProgress("tareas");
                                }
                            } catch (XmlPullParserException e) {
                                // A parse error for task types is only logged and no message is
                                // shown to the user. The spinner keeps no adapter.
                                Log.v(TAG, e.getMessage());
                                publishProgress("sintareas");
                            }
                        } else {
                            Log.v(TAG, "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                            // A non-2xx status shows a generic text but still leads on to the
                            // province request.
                            publishProgress("sintareas");
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception caught: ", e);
                        // A body read error shows the exception text and still leads on to the
                        // province request.
                        message(e.getMessage());
                        publishProgress("sintareas");
                    }
                    Log.d(TAG, "RESPONSE "+response.hashCode());
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // "tareas" is published only when at least one task type was parsed, so listTareas is
            // non-null and non-empty here. A failed load publishes "sintareas".
            if (values[0].equalsIgnoreCase("tareas")) {
                // First slot holds the "no task" icon; the rest are chosen by task type id
                imageArray = new Integer[listTareas.size()+1];
                if(listTareas.size()>0){
                    // contPos is the slot being written. Every branch advances it by one, so it
                    // equals pos at each check.
                    int contPos = 0;

                    // Runs size+1 times. Slot 0 gets the no-task icon without reading listTareas.
                    // Slot i, from 1 to size-1, is chosen from listTareas.get(i).getId(), compared
                    // case-insensitively with "1" to "25". When contPos reaches size every bounds
                    // check fails, so the last slot takes the final else. Example: ids
                    // "0","4","12" give [sintarea, gas, cerrajeria, reparaciones].
                    for(int pos=0;pos<=listTareas.size();pos++){

                        if(pos == 0){
                            imageArray[contPos++] = R.drawable.ic_sintarea;
                        }else
                        if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("1")) {
                            imageArray[contPos++] = R.drawable.rubro_01_alarma;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("2")) {
                            imageArray[contPos++] = R.drawable.rubro_02_herreria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("3")) {
                            imageArray[contPos++] = R.drawable.rubro_03_vidrieria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("4")) {
                            imageArray[contPos++] = R.drawable.rubro_04_gas;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("5")) {
                            imageArray[contPos++] = R.drawable.rubro_05_electricidad;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("6")) {
                            imageArray[contPos++] = R.drawable.rubro_06_refrigeracion;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("7")) {
                            imageArray[contPos++] = R.drawable.rubro_07_plomeria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("8")) {
                            imageArray[contPos++] = R.drawable.rubro_08_albanileria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("9")) {
                            imageArray[contPos++] = R.drawable.rubro_09_pintureria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("10")) {
                            imageArray[contPos++] = R.drawable.rubro_10_seguridad;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("11")) {
                            imageArray[contPos++] = R.drawable.rubro_11_carpinteria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("12")) {
                            imageArray[contPos++] = R.drawable.rubro_12_cerrajeria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("13")) {
                            imageArray[contPos++] = R.drawable.rubro_13_reparaciones;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("14")) {
                            imageArray[contPos++] = R.drawable.rubro_14_seco;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("15")) {
                            imageArray[contPos++] = R.drawable.rubro_15_arquitectura;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("16")) {
                            imageArray[contPos++] = R.drawable.rubro_16_ingenieria;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("17")) {
                            imageArray[contPos++] = R.drawable.rubro_17_desinfecciones;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("18")) {
                            imageArray[contPos++] = R.drawable.rubro_18_demoliciones;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("19")) {
                            imageArray[contPos++] = R.drawable.rubro_19_jardin;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("20")) {
                            imageArray[contPos++] = R.drawable.rubro_20_electronica;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("21")) {
                            imageArray[contPos++] = R.drawable.rubro_21_electrodomesticos;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("22")) {
                            imageArray[contPos++] = R.drawable.rubro_22_energia;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("23")) {
                            imageArray[contPos++] = R.drawable.rubro_23_maestro;
                        } else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("24")) {
                            imageArray[contPos++] = R.drawable.rubro_24_limpieza;
                        }else if (contPos<listTareas.size() && listTareas.get(contPos).getId().equalsIgnoreCase("25")) {
                            imageArray[contPos++] = R.drawable.rubro_25_carpmeta;
                        }else{
                            // Any id outside "1" to "25" gets the repairs icon, and so does the
                            // final slot.
                            imageArray[contPos++] = R.drawable.rubro_13_reparaciones;
                        }

                    }
                }

                // Created only after imageArray is filled. The adapter shows list position p with
                // imageArray[p], so entry 0 always has the no-task icon whatever its id.
                adp_tarea = new SpinnerAdapterTipoTarea(FiltrosDireccion.this, listTareas);
                sp_tipotarea.setAdapter(adp_tarea);
            }
            // Provinces are requested only from here, after the task types loaded ("tareas") or
            // failed ("sintareas"). Their reply closes the loader.
            new ListaProvTask().execute();
        }

        protected void onPostExecute() {
        }
    }

    /**
     * Draws each task type as text plus icon, in both the closed spinner and its drop-down. Text
     * and icon are looked up by the same position in contentArray and in the activity's
     * imageArray.
     */
    public class SpinnerAdapterTipoTarea extends ArrayAdapter<TiposDeTareas> {
        private Context ctx;
        private ArrayList<TiposDeTareas> contentArray;

        public SpinnerAdapterTipoTarea(Context ctx, ArrayList<TiposDeTareas> contentArray) {
            // The layout and text view ids passed to super are not used for drawing, since getView
            // and getDropDownView are overridden. super still counts and returns items from
            // contentArray.
            super(ctx, R.layout.spinner_item_tareas, R.id.spinner_text, contentArray);
            this.ctx = ctx;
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
        public TiposDeTareas getItem(int i)  {
            return super.getItem(i);
        }

        /**
         * Inflates a new row on every call and ignores convertView. The text is the entry's
         * toString.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mySpinner = inflater.inflate(R.layout.spinner_item_tareas, parent, false);

            TextView main_text = (TextView) mySpinner.findViewById(R.id.spinner_text);
            main_text.setText(contentArray.get(position).toString());

            ImageView left_icon = (ImageView) mySpinner.findViewById(R.id.spinner_icon);

            // Every adapter position has a slot, because imageArray has one more slot than the
            // list has entries.
            left_icon.setImageResource(imageArray[position]);

            return mySpinner;
        }
    }


}

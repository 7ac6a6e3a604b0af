/*
 * Step four of the technician registration: the user enters street, number, floor and apartment,
 * picks a province from a list downloaded from the server, picks a locality on a search screen and
 * optionally a map position. Saving checks that a locality is known, copies the fields into the
 * shared technician from ManagerTecnico, fills coordinates from the map or by geocoding, stores
 * the technician locally and then posts it to the server. The server reply becomes the session
 * technician, and its permission code decides whether the flow moves on to step five, closes, or
 * shows a message. Locality search needs the province list to have loaded first.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLProvincia;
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

public class TecnicoRegistracion4 extends Activity {

    private EditText edt_direccion, edt_dpto, edt_nro, edt_piso, edt_localidad;
    private Spinner src_provincia;
    private LinearLayout ll_paso_paso;
    /**
     * Set only from a search-screen result (request 10); null means no new choice, so saving keeps
     * the locality already stored on the technician.
     */
    private City localidad;
    /**
     * Filled on the OkHttp callback thread just before "provincias" is published, so the spinner
     * adapter is only built once this holds the parsed list.
     */
    private List<Provincia> listProv;
    private ArrayAdapter<Provincia> adp_prov;
    private Button btn_gps;
    private TextView txv_gps;
    /**
     * Set from the stored position or when the map screen returns coordinates; while either is
     * null, saving falls back to geocoding the typed address.
     */
    private Double lati, longi;
    /**
     * The shared technician being edited; the save path writes every field into it and hands it to
     * ManagerTecnico and the server request.
     */
    Tecnico tecnico;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.activity_registracion4);

        setTitle("");

        edt_direccion = ((EditText) findViewById(R.id.edt_direccion));
        edt_dpto = ((EditText) findViewById(R.id.edt_dpto));
        edt_nro = ((EditText) findViewById(R.id.edt_nro));
        edt_piso= ((EditText) findViewById(R.id.edt_piso));
        src_provincia = ((Spinner) findViewById(R.id.sp_prov));
        edt_localidad = ((EditText) findViewById(R.id.edt_localidad));
        ll_paso_paso = ((LinearLayout) findViewById(R.id.ll_paso_paso));
        btn_gps = ((Button) findViewById(R.id.btn_gps));
        txv_gps = ((TextView) findViewById(R.id.txv_gps));

        ((ImageView) findViewById(R.id.imgSearchLoc)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataLocalidad(edt_localidad.getEditableText().toString());
            }
        });

        //Cargamos en el objeto de la APP los datos del tecnico
        ((LinearLayout) findViewById(R.id.btn_guardar)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGuardar();
            }
        });

        btn_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMapa();
            }
        });

        //Buscamos la lista de provincias
        SearchDataTask s = new SearchDataTask();
        s.execute();

        //Llenamos los campos
        tecnico = ManagerTecnico.getInstance().getTecnicoApp();
        if(tecnico != null){
            cargardatostecnico();
        }

        //Sincronizar logs
        ManagerBitacoraServer m = new ManagerBitacoraServer();
        // The user id falls back to "0" when there is no session technician.
        m.sendAcciones("&Usuario=" + ((SessionManager.getTecnico() != null) ? SessionManager.getTecnico().getIdUsuSistema() : "0") + "&Accion=4&Pantalla=114&Observacion=paso 4");
    }

    /**
     * Copies the technician into the form; number and floor are shown only when positive, so a
     * stored 0 leaves the field empty.
     */
    private void cargardatostecnico() {
        if(tecnico.getDireccion() != null){
            edt_direccion.setText(tecnico.getDireccion());
        }

        if(String.valueOf(tecnico.getDirePiso()) != null && tecnico.getDirePiso() > 0){
            edt_piso.setText(tecnico.getDirePiso()+"");
        }

        if(String.valueOf(tecnico.getDireNro()) != null && tecnico.getDireNro() > 0){
            edt_nro.setText(tecnico.getDireNro()+"");
        }

        edt_dpto.setText(tecnico.getDireDpto());

        // A locality id of null or "0" counts as none: the technician's locality is cleared so
        // onControl will demand a new choice.
        if(tecnico.getIdLocalidad() != null && !tecnico.getIdLocalidad().equalsIgnoreCase("0")){
            edt_localidad.setText(tecnico.getLocalidad());
        }else{
            localidad = null;
            tecnico.setLocalidad(null);
            tecnico.setIdLocalidad(null);
        }

        // A position with either coordinate at 0, e.g. (0.0, -58.4), is treated as no position and
        // triggers geocoding on save.
        if(tecnico.getLatitud() != null && tecnico.getLongitud() != null && tecnico.getLatitud() != 0 && tecnico.getLongitud() != 0){
            lati = tecnico.getLatitud();
            longi = tecnico.getLongitud();
            txv_gps.setText(tecnico.getLatitud() + ", " + tecnico.getLongitud());
        }

        // Registration step "4" means the whole registration is already finished: the step
        // indicator is hidden, the button reads save, and siguiente later just closes this screen.
        if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().equalsIgnoreCase("4")){
            ll_paso_paso.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txv_btn)).setText(getResources().getString(R.string.guardar));
        }

    }

    /**
     * On a failed check, any loader still showing is dismissed so the user can correct the form.
     */
    private void onGuardar() {
        if(onControl()){
            onGuardarDB(null);
        }else{
            closeLoader();
        }
    }

    /**
     * The only required field is the locality: it passes when one was picked on the search screen,
     * or when the technician already has an id that is not null, empty or "0".
     */
    private boolean onControl() {
        boolean control = true;
        // With a technician present and a valid stored id, control stays true even though nothing
        // new was picked.
        if(localidad == null){
            if(tecnico == null){
                edt_localidad.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                control = false;
            }else if(tecnico != null && (tecnico.getIdLocalidad() == null || tecnico.getIdLocalidad().equalsIgnoreCase("") || tecnico.getIdLocalidad().equalsIgnoreCase("0"))){
                edt_localidad.setError(Html.fromHtml("<font color='white'>" + getResources().getString(R.string.error_camponull) + "</font>"));
                control = false;
            }
        }

        return control;
    }

    /**
     * The parameter is overwritten by the local save result; null or empty from guardarUsuarioDB
     * means the local save worked.
     */
    private void onGuardarDB(String mensajeerror) {

        tecnico.setDireccion(edt_direccion.getText().toString());

        // Text that is not an integer, e.g. "3B", is logged and the technician keeps its previous
        // floor; the number field below works the same way.
        if(!edt_piso.getText().toString().equalsIgnoreCase("")){
            try{
                tecnico.setDirePiso(Integer.parseInt(edt_piso.getText().toString()));
            }catch (Exception e){
                Log.e("OBNEVO", "ERROR : " + e.getMessage());
            }
        }

        if(!edt_nro.getText().toString().equalsIgnoreCase("")){
            try{
                tecnico.setDireNro(Integer.parseInt(edt_nro.getText().toString()));
            }catch (Exception e){
                Log.e("OBNEVO", "ERROR : " + e.getMessage());
            }

        }

        // Locality id and name are replaced only when a new one was picked on the search screen.
        if(localidad != null){
            tecnico.setIdLocalidad(localidad.getId());
            tecnico.setLocalidad(localidad.getName());
        }

        // Before the province list loads there is no selection, and the technician keeps its
        // previous province.
        if(src_provincia.getSelectedItem() != null){
            tecnico.setProvincia(((Provincia) src_provincia.getSelectedItem()).getName());
            tecnico.setCodProvincia(((Provincia) src_provincia.getSelectedItem()).getCodigo());
        }

        tecnico.setDireDpto(edt_dpto.getText().toString());

        // Geocoding is used whenever no map or stored position is held; otherwise the held
        // coordinates are copied as they are.
        if(txv_gps.getText() == null || txv_gps.getText().toString().equals("") || lati == null || longi == null){
            //Buscamos la localizacion con el filtro
            try{
                // The query is built only when address, locality and province are all set.
                if(tecnico.getDireccion() != null && tecnico.getLocalidad() != null && tecnico.getProvincia() != null) {
                    // For number 123, street "Mitre", locality "Rosario", province "Santa Fe" the
                    // query is "123 Mitre st, Rosario, Santa Fe AR"; only the first match is
                    // requested.
                    String geo = tecnico.getDireNro() + " " + tecnico.getDireccion()+ " st" + ", " + tecnico.getLocalidad() + ", " + tecnico.getProvincia() + " AR";
                    Address street0 = new Geocoder(this).getFromLocationName(geo, 1).get(0);
                    if (street0 != null) {
                        tecnico.setLatitud(street0.getLatitude());
                        tecnico.setLongitud(street0.getLongitude());
                    }
                }
            }catch (Exception ex){
            }

        }else{
            tecnico.setLatitud(lati);
            tecnico.setLongitud(longi);
        }

        mensajeerror = ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);

        // The loader opened here is closed by the upload callbacks once the server answers or
        // fails.
        if(mensajeerror == null || mensajeerror.equalsIgnoreCase("")){
            showLoader();
            //Intentamos enviar el usuario al autenticador y actualizar la informacion
            ActualizarTecnico at = new ActualizarTecnico();
            at.execute();

        }else{
            // A failed local save stops here, and nothing is sent to the server.
            message(getResources().getString(R.string.error_almacenamiento));
            closeLoader();
        }
    }

    /**
     * The search screen is filtered by the selected province code, so it waits for the province
     * list: before it has loaded, nothing happens. Request code 10 is handled in onActivityResult.
     */
    private void loadDataLocalidad(String texte) {
        if (src_provincia.getSelectedItem() == null) {
            return;
        }
        Intent intent = new Intent(TecnicoRegistracion4.this, SearchLocationActivity.class);
        intent.putExtra("provincia", ((Provincia) src_provincia.getSelectedItem()).getCodigo());
        startActivityForResult(intent, 10);
    }

    /**
     * True when either the GPS or the network provider is on; one is enough to open the map.
     */
    public boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Without location, a dialog offers the system location settings and the map is not opened;
     * otherwise the map opens with "MAPS_PERFIL" and replies under request 11.
     */
    private void loadMapa(){
        if(!isLocationEnabled()){
            runOnUiThread(new Runnable(){
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoRegistracion4.this, R.style.MyAlertDialogStyle);
                    builder.setTitle("Habilitar GPS").setMessage("Su posicionamiento esta deshabilitado.\nPor favor habilitarlo para ser utilizada por la aplicación.")
                            .setPositiveButton("Configuración GPS", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent callGpsSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGpsSettingIntent);
                                }
                            });
                    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }else{
            Intent intent = new Intent(TecnicoRegistracion4.this, MapsActivity.class);
            intent.putExtra("MAPS","MAPS_PERFIL");

            startActivityForResult(intent, 11);

        }
    }

    /**
     * Both branches close this screen; an already finished registration ("4") returns to the
     * previous screen instead of opening step five.
     */
    private void siguiente() {
        if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")){
            finish();
        }else{
            Intent intent = new Intent(TecnicoRegistracion4.this, TecnicoRegistracion5.class);
            startActivity(intent);
            finish();
        }

    }

    private void message(final String text){
        // Also called from OkHttp's threads, so the dialog is built on the UI thread
        runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TecnicoRegistracion4.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(text)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * A single dialog instance; showLoader will not stack a second one while it is showing.
     */
    private ProgressDialog progressDialog = null;

    private void showLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
        } else {
            Log.i("OBNEVO", "showLoader");
            // The default progress dialog content is replaced by the app's own layout.
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);
        }
    }

    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 comes from loadDataLocalidad; a cancelled search leaves the current locality
        // untouched.
        if(requestCode == 10){
            if (resultCode == Activity.RESULT_OK){
                //localidad
                if(data.getExtras().get("localidad") != null && data.getExtras().get("idlocalidad") != null && !data.getExtras().getString("idlocalidad").equalsIgnoreCase("0")){
                    localidad = new City();
                    localidad.setName(data.getExtras().getString("localidad"));
                    localidad.setId(data.getExtras().getString("idlocalidad"));
                    edt_localidad.setText(localidad.getName());
                }else{
                    edt_localidad.setText("");
                    localidad = null;
                }
            }
        }else if(requestCode == 11 && data != null && data.getExtras() != null){
            if(data.getExtras().get("latitud") != null && data.getExtras().get("longitud") != null){
                lati = data.getExtras().getDouble("latitud");
                longi = data.getExtras().getDouble("longitud");
                txv_gps.setText(lati + ", " + longi);
            }
        }
    }

    /**
     * Downloads the province list. doInBackground only enqueues the request and returns at once;
     * the reply is handled on OkHttp's thread, and publishProgress hands the UI work to
     * onProgressUpdate on the main thread.
     */
    class SearchDataTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            client = client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.app-host.example/Controladores/Provincias.ashx")
                    .build();

            //Listo, ejecutamos todo
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLProvincia xmlProvincia = new XMLProvincia();
                            try {
                                // A parse error is ignored, leaving the spinner empty, so locality
                                // search stays inactive.
                                listProv = (List<Provincia>) xmlProvincia.parse(response.body().byteStream());
                                publishProgress("provincias");
                            } catch (XmlPullParserException e) { }

                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                    }
                    Log.d("OBNEVO","RESPONSE " + response.hashCode());
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The stored province code is matched case-insensitively and the first match is
            // selected; without a match the spinner keeps its first item.
            if(values[0].equalsIgnoreCase("provincias")){
                adp_prov = new ArrayAdapter<Provincia>(TecnicoRegistracion4.this, android.R.layout.simple_spinner_item, listProv);
                adp_prov.setDropDownViewResource(R.layout.spinner_item);
                src_provincia.setAdapter(adp_prov);
                if (tecnico != null && tecnico.getCodProvincia() != null) {
                    for (int i = 0; i < adp_prov.getCount(); i++) {
                        if (adp_prov.getItem(i).getCodigo().equalsIgnoreCase(tecnico.getCodProvincia())) {
                            src_provincia.setSelection(i);
                            break;
                        }
                    }
                }
            }

        }

        protected void onPostExecute() {
        }
    }

    /**
     * Uploads the edited technician; like SearchDataTask, the request is enqueued and its outcome
     * arrives on OkHttp's thread.
     */
    class ActualizarTecnico extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            //Capturamos los datos ingresados
            String regfinalizada = (tecnico.getRegFinalizada() == null)? "3":(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("2"))? "3": tecnico.getRegFinalizada();
            tecnico.setRegFinalizada(regfinalizada);
            // The target URL is built from the application context and the technician.
            String url = AdministracionTecnico.armarModificarDatos(getApplicationContext(), tecnico);
            OkHttpClient client = new OkHttpClient();
            client = client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // The technician's parameters (password included, not in the URL) are posted form-encoded, then an "xml" field built from its data.
            StringBuffer out = AdministracionTecnico.armarURLMatricula(tecnico);

            // The request body is the form field "xml" holding the buffer built above.
            Request request = MyConnection.post(url, "xml=" + out.toString())
                    .build();

            //Listo, ejecutamos todo
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message("ERROR " + e.getMessage());
                    // A network failure shows the error and closes the loader; the local copy
                    // saved earlier stays as it is.
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");
                            XMLTecnico xmlTecnico = new XMLTecnico();
                            try {
                                List<Tecnico> tecArray = (List<Tecnico>) xmlTecnico.parse(response.body().byteStream());
                                // Only the first technician in the response is kept as the session
                                // technician; a response without one is an error.
                                if (tecArray.isEmpty()) {
                                    message(getResources().getString(R.string.msg_errordeenvio));
                                } else {
                                    SessionManager.setTecnico(tecArray.get(0));
                                    publishProgress("actualizardatos");
                                }
                            } catch (XmlPullParserException e) {
                                Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
                                message("(XmlPullParserException) error " + e.getMessage());
                            }
                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            message("(onResponse) Was not successful");
                        }
                    } catch (IOException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(e.getMessage());
                    }
                    // Reached after every successful or failed response, so the loader never
                    // outlives the reply.
                    closeLoader();
                }
            });

            return null;

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // The server's permission is copied onto the local technician, which is saved again
            // with the result ignored. Permission "0" always moves on.
            if(values[0].equalsIgnoreCase("actualizardatos")){

                tecnico.setPermiso(SessionManager.getTecnico().getPermiso());
                ManagerTecnico.getInstance().guardarUsuarioDB(tecnico);
                // Any other permission, e.g. "4", moves on too unless the registration was already
                // finished; only then is it mapped to a message.
                if(tecnico.getPermiso().equalsIgnoreCase("0")){
                    siguiente();
                }else{
                    if(tecnico.getRegFinalizada() != null && tecnico.getRegFinalizada().trim().equalsIgnoreCase("4")) {
                        if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("2")){
                            message(getResources().getString(R.string.error_usu_result_passincorrecta));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("1")){
                            message(getResources().getString(R.string.error_usu_result_usuarioincorrecto));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("4")){
                            message(getResources().getString(R.string.error_usu_result_pendienteactivar));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("5")){
                            message(getResources().getString(R.string.error_usu_result_sinpermisos));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("3")){
                            message(getResources().getString(R.string.error_usu_result_dadodebaja));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("6")){
                            message(getResources().getString(R.string.error_usu_result_ninguno));
                        }else if(SessionManager.getTecnico().getPermiso().equalsIgnoreCase("7")){
                            message(getResources().getString(R.string.error_usu_result_usuarioexistente));
                        }else{
                            // Unlisted codes show the message text that came with the server's
                            // technician.
                            message(SessionManager.getTecnico().getMensaje());
                        }
                    }else{
                        siguiente();
                    }
                }
            }


        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

}

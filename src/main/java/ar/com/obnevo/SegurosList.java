/*
 * Shows the insurance records contracted under the user token passed in the "SEGURO_TOKEN" extra
 * as a grid of cards. onCreate sets the banner from connectivity, installs an empty adapter, and
 * then either starts SearchSegurosTask or, with no token, shows the no-insurance message. The task
 * POSTs to MeCubroApi.api_seguromovimientos and enqueues the call. The OkHttp callback parses the
 * JSON into the list field and calls publishProgress, and onProgressUpdate then hands that list to
 * the adapter on the UI thread. onCreate also logs the screen visit to the server.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ar.com.obnevo.entity.Seguro;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MeCubroApi;
import ar.com.obnevo.utils.MyConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegurosList extends Activity {

    /**
     * Created only when a token is present; closeLoader checks it for null, so it may be called on
     * any path.
     */
    private ProgressDialog progressDialog = null;
    private GridView listView;
    /**
     * Written by the network callback and read in onProgressUpdate; each successful parse replaces
     * it with a new list.
     */
    private List<Seguro> list;
    private SegurosAdapter adp;
    /**
     * One banner serves two purposes: the no-connection notice and, with its text replaced, the
     * no-insurance message.
     */
    private View view_conexion;
    private String token_user = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.list_tecnicos);
        setTitle("Seguros Contratados");

        view_conexion = findViewById(R.id.include_conexion);

        // Only the starting state; the token check below and onProgressUpdate can later show or
        // hide it again.
        if (!MyConnection.verificaConexion(getApplicationContext())) {
            view_conexion.setVisibility(View.VISIBLE);
        }else{
            view_conexion.setVisibility(View.GONE);
        }

        listView = (GridView) findViewById(R.id.list_tecnicos);
        adp = new SegurosAdapter(this,new ArrayList<Seguro>());
        listView.setAdapter(adp);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View childView, int pos,
                                    long l) {

            }

        });

        // getExtras() must be non-null, so the caller has to pass some extras; any value under the
        // key is turned into a string with toString.
        if(getIntent().getExtras().get("SEGURO_TOKEN")!=null )
            token_user = getIntent().getExtras().get("SEGURO_TOKEN").toString();


        // A missing or empty token skips the request entirely and reuses the connection banner to
        // show the no-insurance message.
        if(token_user!=null && !token_user.equalsIgnoreCase("")){
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(R.layout.progress_dialog);

            new SearchSegurosTask().execute();
        }else{

            view_conexion.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_msj_conexion)).setText(getResources().getString(R.string.msg_sinseguros));
        }

        ManagerBitacoraServer bitacoraServer = new ManagerBitacoraServer();
        // Logs the visit with the technician's system user id, or "0" when no technician is in the
        // session.
        bitacoraServer.sendAcciones("&Usuario="+(SessionManager.getTecnico() !=null ? SessionManager.getTecnico().getIdUsuSistema() : "0")+"&Accion="+"3"+"&Pantalla="+"SEGURO_MECUBRO"+"&Observacion="+ "");

    }

    /**
     * Like the city adapter, it reads its own list field, so setSegurosList must be followed by
     * notifyDataSetChanged.
     */
    public class SegurosAdapter extends ArrayAdapter<Seguro> {

        private Context ctx;
        private List<Seguro> list;

        public SegurosAdapter(Context context, List<Seguro> objects) {
            super(context, R.layout.item_seguro, objects);
            list = objects;
            ctx = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Seguro getItem(int arg0) {
            return list.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position itself serves as the id, so ids are not stable when the list is
            // reloaded in a different order.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.item_seguro, parent, false);
            }
            Seguro item = list.get(position);


            TextView id = (TextView) view.findViewById(R.id.label);
            id.setText(item.getFecha());

            TextView tv_contratante = (TextView) view.findViewById(R.id.lbl_contratante);
            tv_contratante.setText("Contratante: "+item.getContratante());

            TextView tv_monto = (TextView) view.findViewById(R.id.lbl_monto);
            tv_monto.setText("Monto: "+item.getMonto());


            TextView tv_fdesde = (TextView) view.findViewById(R.id.lbl_fdesde);
            tv_fdesde.setText("Fecha Desde: "+item.getFechadesde());
            TextView tv_fhasta = (TextView) view.findViewById(R.id.lbl_fhasta);
            // The "Fecha Hasta" label shows getCantidaddias, which the parser fills from the JSON
            // field "vig_fin".
            tv_fhasta.setText("Fecha Hasta: "+item.getCantidaddias());

            TextView tv_identificador = (TextView) view.findViewById(R.id.lbl_identificador);
            // Filled from the JSON field "token" of each SeguroMovimiento.
            tv_identificador.setText("Identificador Mecubro: "+item.getIdtramitemecubro());


            return view;
        }

        public void setSegurosList(List<Seguro> list) {
            this.list = list;
        }

    }

    class SearchSegurosTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... prams) {

            String url = MeCubroApi.api_seguromovimientos;

            final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");

            // The form body carries only an empty "tags" field; the request is selected by the URL
            // and the two token headers.
            RequestBody body = RequestBody.create(MEDIA_TYPE_FORM,
                    "tags="
            );

            OkHttpClient client = new OkHttpClient();
            // A 30-second limit on each of connect, write and read; a timeout ends in onFailure,
            // which closes the loader without showing a message.
            client = client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();


            // The agent token comes from MeCubroApi and the user token from the intent extra; both
            // are sent as headers.
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("agente-token",MeCubroApi.getAgente())
                    .addHeader("agente-usuario-token",token_user)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    closeLoader();
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    try{
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");

                            try {
                                // Expects a body shaped like
                                // {"response":[{"SeguroMovimiento":{...}}, ...]}, and maps each
                                // inner object to one Seguro.
                                JSONObject object =  new JSONObject(response.body().string());
                                JSONArray arry = object.getJSONArray("response");

                                list = new ArrayList<Seguro>();
                                for (int i=0;i<arry.length();i++) {
                                    JSONObject itm = arry.getJSONObject(i);
                                    JSONObject myobj = itm.getJSONObject("SeguroMovimiento");
                                    Seguro item =  new Seguro();
                                    // Each item is added before its fields are set, so a missing
                                    // field throws JSONException mid-loop and leaves the items
                                    // built so far, including the partly filled one, in the list.
                                    list.add(item);

                                    item.setId(myobj.getString("documento"));
                                    item.setFecha(myobj.getString("actividade_name_extension"));
                                    item.setContratante(myobj.getString("apellido")+", "+myobj.getString("nombre"));
                                    item.setFechadesde(myobj.getString("vig_ini"));
                                    item.setCantidaddias(myobj.getString("vig_fin"));
                                    item.setMonto(myobj.getString("precio_total"));


                                    item.setIdtramitemecubro(myobj.getString("token"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Runs after the parse even when JSONException was caught, and moves
                            // the display step onto the UI thread through onProgressUpdate.
                            publishProgress("resultado");

                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            // On a non-2xx status the body is closed, the user sees an alert and
                            // the loader is closed; no list update is published.
                            response.close();
                            message("(onResponse) Was not successful");
                            closeLoader();
                        }
                    }catch (Exception e) {
                        Log.e("OBNEVO","Exception caught: ", e);
                        message(e.getMessage());
                        closeLoader();
                    }
                    Log.d("OBNEVO", "RESPONSE " + response.hashCode());
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(String... lista) {
            super.onProgressUpdate(lista);
            // Only the "resultado" signal triggers the display; an empty list shows the
            // no-insurance message in the banner, and any other result hides the banner.
            if(lista[0].equalsIgnoreCase("resultado")){
                adp.setSegurosList(list);
                adp.notifyDataSetChanged();
                listView.invalidate();
                listView.setFocusable(true);
                closeLoader();
                if(list !=null && list.size()==0){
                    view_conexion.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_msj_conexion)).setText(getResources().getString(R.string.msg_sinseguros));
                }else{
                    view_conexion.setVisibility(View.GONE);
                }

            }
        }

        protected void onPostExecute() {

        }
    }

    /**
     * Posts the alert to the UI thread, so the OkHttp callback can call it directly.
     */
    private void message(final String mensaje){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SegurosList.this,R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante))
                        .setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Checks for null and for isShowing, so the failure, error and result paths can each call it
     * without tracking whether the dialog is still open.
     */
    private void closeLoader() {
        Log.i("OBNEVO","closeLoader");
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

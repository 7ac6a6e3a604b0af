/*
 * Lists the ratings and comments left for the technician in session. onCreate sets up a grid with
 * an empty adapter, shows a loading dialog, starts SearchComentariosTask and logs the visit
 * through ManagerBitacoraServer. The task queues an HTTP GET with OkHttp. Its callback parses the
 * XML reply into the shared list field and calls publishProgress, and onProgressUpdate then hands
 * that list to the adapter on the UI thread. Tapping an item opens ComentarioActivity in its
 * read-only mode.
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
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.manager.ManagerBitacoraServer;
import ar.com.obnevo.utils.MyConnection;
import ar.com.obnevo.xml.XMLComentarios;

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

public class ComentariosList extends Activity {
    private GridView listView;
    private ComentariosAdapter adp;
    /**
     * Written by the OkHttp callback thread after parsing and read in onProgressUpdate. That
     * method only runs after publishProgress, so the assignment always comes first.
     */
    private List<Presupuesto> list;
    private ProgressDialog progressDialog = null;
    /**
     * Connection notice view, also reused to show the no-comments message when the reply holds an
     * empty list.
     */
    private View view_conexion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.list_tecnicos);
        setTitle("Puntuaciones");

        view_conexion = findViewById(R.id.include_conexion);
        boolean itsOn = MyConnection.verificaConexion(getApplicationContext());
        // The notice only reflects the check; the request below is started either way.
        if (!itsOn) {
            view_conexion.setVisibility(View.VISIBLE);
        } else {
            view_conexion.setVisibility(View.GONE);
        }


        listView = (GridView) findViewById(R.id.list_tecnicos);
        adp = new ComentariosAdapter(this, new ArrayList<Presupuesto>());
        listView.setAdapter(adp);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Presupuesto presupuesto = (Presupuesto) parent.getItemAtPosition(position);
                openComentario(presupuesto);
            }
        });

        // The loader is shown before the task starts. It is closed by whichever path ends the
        // request: network failure, HTTP error, read or parse error, or the progress update.
        progressDialog = ProgressDialog.show(ComentariosList.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
        new SearchComentariosTask().execute();

        ManagerBitacoraServer managerBitacoraServer = new ManagerBitacoraServer();
        // The user id falls back to 0 when no technician is in session. Accion and Pantalla are
        // fixed codes, and Observacion is left empty.
        String parametros = "&Usuario=" + (SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0") + "&Accion=" + "3" + "&Pantalla=" + "103" + "&Observacion=";

        managerBitacoraServer.sendAcciones(parametros);
    }

    private void openComentario(Presupuesto presupuesto) {
        Intent intent = new Intent(this, ComentarioActivity.class);
        // Passing the Presupuesto under comentario is what makes ComentarioActivity open read-only
        // instead of as a rating form.
        intent.putExtra("comentario", presupuesto);
        startActivityForResult(intent, 10);
    }

    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ComentariosList.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante)).setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            // The accept button only closes the dialog; unlike ComentarioActivity,
                            // this screen stays open.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    class SearchComentariosTask extends AsyncTask<String, String, String> {
        protected void onPostExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Like the log call above, "0" is sent when no technician is in session.
            String url = "https://www.servicio.example/Controladores/Presupuestos/Puntajes.ashx" + "?Tecnico=" + (SessionManager.getTecnico() != null ? SessionManager.getTecnico().getIdUsuSistema() : "0");

            OkHttpClient client = new OkHttpClient();

            client.newBuilder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

            Request request = new Request.Builder().url(url).build();

            // The call runs on OkHttp's own threads, so doInBackground returns null before any
            // reply arrives.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    closeLoader();
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    try {
                        if (response.isSuccessful()) {
                            Log.v("OBNEVO", "Was successful!");

                            XMLComentarios parser = new XMLComentarios();

                            try {
                                // The parser's result is cast to a list of Presupuesto and stored
                                // in the field. publishProgress then posts the resultado tag to
                                // onProgressUpdate on the UI thread.
                                list = (List<Presupuesto>) parser.parse(response.body().byteStream());

                                publishProgress("resultado");

                            } catch (XmlPullParserException e) {
                                Log.e("OBNEVO", "Exception caught: ", e);
                                closeLoader();
                            }

                        } else {
                            Log.v("OBNEVO", "(onResponse) Was not successful");
                            // An HTTP error status is shown to the user as well as logged, while
                            // an XML parse error is only logged.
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

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            // Only the resultado tag is handled; any other progress value is ignored.
            if (progress[0].equalsIgnoreCase("resultado")) {
                // setPresupuestoList only swaps the reference, so notifyDataSetChanged is needed
                // before the grid redraws with the new rows.
                adp.setPresupuestoList(list);
                adp.notifyDataSetChanged();
                listView.invalidate();
                listView.setFocusable(true);

                closeLoader();

                // An empty reply reuses the connection notice with the no-comments text, while a
                // non-empty one hides the notice.
                if (list != null && list.size() == 0) {
                    view_conexion.setVisibility(View.VISIBLE);
                    TextView tv = (TextView) findViewById(R.id.tv_msj_conexion);
                    tv.setText(getResources().getString(R.string.msg_sincomentartios));
                } else {
                    view_conexion.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Adapter that keeps its own list reference and overrides getCount, getItem and getItemId to
     * read from it. The reads start with the list passed to the constructor and switch to whatever
     * setPresupuestoList stores.
     */
    public class ComentariosAdapter extends ArrayAdapter<Presupuesto> {

        private Context ctx;
        private List<Presupuesto> list;

        public ComentariosAdapter(Context context, List<Presupuesto> objects) {
            super(context, R.layout.item_comentario, objects);
            list = objects;
            ctx = context;
        }

        public void setPresupuestoList(List<Presupuesto> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Presupuesto getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The Presupuesto id is narrowed by intValue and then widened back to long for the
            // item id.
            return list.get(position).getId().intValue();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only new ones are inflated. Each row's name, comment
            // and rating are then set from the item at that position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_comentario, parent, false);
            }

            Presupuesto presupuesto = list.get(position);
            ((TextView) convertView.findViewById(R.id.label)).setText(presupuesto.getClieNombre());
            ((TextView) convertView.findViewById(R.id.lbl_comentario)).setText(presupuesto.getComentarioPuntaje());
            ((RatingBar) convertView.findViewById(R.id.ratingtecnicos)).setRating(presupuesto.getPuntuacion());

            return convertView;
        }
    }

    /**
     * Dismisses only when a loader exists and is showing, so repeated calls do nothing.
     */
    private void closeLoader() {
        Log.i("OBNEVO", "closeLoader");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}

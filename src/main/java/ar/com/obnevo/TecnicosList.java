/*
 * Searches technicians using the filter from the BUSCADOR_DATOSFILTRO extra and shows them in a
 * grid. Tapping a technician opens TecnicoAcivity with its id and discount. onCreate sets an empty
 * adapter, shows a loader and runs SearchTecnicosTask, whose doInBackground builds the query and
 * only enqueues the request. A successful callback stores the parsed list in a field and calls
 * publishProgress, which fills the adapter on the UI thread. Failures go through message, which
 * closes the loader and shows a dialog on the UI thread.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import ar.com.obnevo.adapter.TecnicoAdapter;
import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.xml.XMLTecnico;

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
 * Lista de profesionales que cumplen el filtro BUSCADOR_DATOSFILTRO (desde FiltrosDireccion o MapsActivity).
 */
public class TecnicosList extends Activity {
    private GridView listView;
    private TecnicoAdapter adp;
    /**
     * Written on the OkHttp thread before publishProgress and read in onProgressUpdate.
     */
    private List<Tecnico> list;
    private ProgressDialog progressDialog = null;
    /**
     * Banner that stays hidden unless the search returns no technicians.
     */
    private View view_conexion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.list_tecnicos);
        setTitle("Profesionales");

        view_conexion = findViewById(R.id.include_conexion);
        view_conexion.setVisibility(View.GONE);

        listView = (GridView) findViewById(R.id.list_tecnicos);
        adp = new TecnicoAdapter(this, new ArrayList<Tecnico>());
        listView.setAdapter(adp);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so it is a Tecnico from the last list set.
                openTecnico((Tecnico) parent.getItemAtPosition(position));
            }
        });

        progressDialog = ProgressDialog.show(TecnicosList.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
        // The extra must be present, because a null filter throws as soon as doInBackground reads
        // it.
        new SearchTecnicosTask().execute((DatosFiltroTecnico) getIntent().getSerializableExtra("BUSCADOR_DATOSFILTRO"));
    }

    private void openTecnico(Tecnico tecnico) {
        Intent intent = new Intent(this, TecnicoAcivity.class);
        // TecnicoAcivity gets the technician's id and discount.
        intent.putExtra("id", tecnico.getIdUsuSistema());
        intent.putExtra("DESCUENTO_TECNICO_CANT", tecnico.getDescuento());
        startActivity(intent);
    }

    private void message(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The loader is closed first so the error dialog is not left behind it.
                closeLoader();
                AlertDialog.Builder builder = new AlertDialog.Builder(TecnicosList.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getResources().getString(R.string.importante)).setMessage(mensaje)
                        .setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void closeLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    class SearchTecnicosTask extends AsyncTask<DatosFiltroTecnico, String, String> {

        @Override
        protected String doInBackground(DatosFiltroTecnico... params) {
            // Null fields are concatenated as the text "null". Only latitude and longitude fall
            // back to "0".
            DatosFiltroTecnico datos = params[0];
            // Los mismos parametros que arma MapsActivity
            String url = "https://www.servicios-tecnicos.example/Controladores/Cuentas/TecnicosLeerLista.ashx?" +
                    "Nombre=" + datos.getNombre() +
                    "&Usuario=0" +
                    "&TipoTarea=" + datos.getIdtipotarea() +
                    "&Provincia=" + datos.getIdprovincia() +
                    "&Latitud=" + (datos.getLatitud() != null ? datos.getLatitud() : "0") +
                    "&Longitud=" + (datos.getLongitud() != null ? datos.getLongitud() : "0") +
                    "&Localidad=" + datos.getIdlocalidad();

            Request request = new Request.Builder().url(url).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    message(getResources().getString(R.string.msg_errordeenvio));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-2xx responses show the send-error dialog and skip parsing.
                    if (!response.isSuccessful()) {
                        message(getResources().getString(R.string.msg_errordeenvio));
                        return;
                    }
                    try {
                        list = (List<Tecnico>) new XMLTecnico().parse(response.body().byteStream());
                        // publishProgress may be called from OkHttp's thread. onProgressUpdate
                        // still runs on the UI thread.
                        publishProgress("resultado");
                    } catch (XmlPullParserException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        message(getResources().getString(R.string.msg_errordeenvio));
                    }
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // The adapter gets the new list before the loader closes.
            adp.setTecnicoList(list);
            adp.notifyDataSetChanged();
            closeLoader();
            // An empty result shows the no-technicians banner over the still-empty grid.
            if (list.size() == 0) {
                view_conexion.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tv_msj_conexion)).setText(getResources().getString(R.string.msg_sintecnicos));
            }
        }
    }
}

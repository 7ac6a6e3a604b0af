/*
 * Lists the payments of the technician in the session. onCreate shows a loader and runs
 * SearchPagosTask. Its doInBackground only enqueues an OkHttp call and returns null. The callback,
 * on OkHttp's thread, stores the parsed list in a field and calls publishProgress.
 * onProgressUpdate then runs on the UI thread, closes the loader and shows an error, an empty-list
 * message or the list. SessionManager.getTecnico() must be set before this screen opens.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ar.com.obnevo.entity.Pago;
import ar.com.obnevo.xml.XMLPagos;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Pagos del profesional en sesion (resumen de cuenta): fecha, detalle, importe y estado.
 */
public class PagosList extends Activity {
    /**
     * GridView taken from the technician-list layout that this screen reuses.
     */
    private GridView listView;
    /**
     * Set on the OkHttp thread before publishProgress("resultado") and read only in
     * onProgressUpdate.
     */
    private List<Pago> list;
    private ProgressDialog progressDialog = null;
    private View view_conexion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setIcon(R.drawable.ico);
        setContentView(R.layout.list_tecnicos);
        setTitle("Pagos");

        view_conexion = findViewById(R.id.include_conexion);
        // Stays hidden until an error or an empty result shows its message.
        view_conexion.setVisibility(View.GONE);
        listView = (GridView) findViewById(R.id.list_tecnicos);

        progressDialog = ProgressDialog.show(PagosList.this, null, null);
        progressDialog.setContentView(R.layout.progress_dialog);
        new SearchPagosTask().execute();
    }

    private void closeLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    class SearchPagosTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The id comes from the session technician, so a null session technician makes this
            // call throw.
            String url = "https://www.servicio-hogar.example/Controladores/Cuentas/TecnicosResumenDeCuenta.ashx" + "?id=" + SessionManager.getTecnico().getIdUsuSistema();

            Request request = new Request.Builder().url(url).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("OBNEVO", "ERROR " + e.getMessage());
                    // "error" and "resultado" are the only progress values, and onProgressUpdate
                    // branches on them.
                    publishProgress("error");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Non-2xx responses are reported as errors without being parsed.
                        if (response.isSuccessful()) {
                            list = (List<Pago>) new XMLPagos().parse(response.body().byteStream());
                            publishProgress("resultado");
                        } else {
                            publishProgress("error");
                        }
                    } catch (XmlPullParserException e) {
                        Log.e("OBNEVO", "Exception caught: ", e);
                        publishProgress("error");
                    }
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            closeLoader();
            TextView tv = (TextView) findViewById(R.id.tv_msj_conexion);
            // Any value other than "error" is treated as a result, and list is expected to be set
            // by then.
            if (progress[0].equals("error")) {
                view_conexion.setVisibility(View.VISIBLE);
                tv.setText(getResources().getString(R.string.msg_errordeenvio));
            } else if (list.size() == 0) {
                view_conexion.setVisibility(View.VISIBLE);
                tv.setText(getResources().getString(R.string.msg_sinpagos));
            } else {
                // simple_list_item_1 shows each Pago through its toString.
                listView.setAdapter(new ArrayAdapter<Pago>(PagosList.this, android.R.layout.simple_list_item_1, list));
            }
        }
    }
}

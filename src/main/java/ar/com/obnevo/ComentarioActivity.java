/*
 * Shows a technician rating screen in one of two modes, chosen from the launching intent's extras.
 * With INTENT_NEXT_PUNTUAR it fills in the technician name and today's date, enables the comment
 * field and shows a save button. Saving validates the input, shows a loading dialog and sends the
 * rating and comment as query parameters of an HTTP GET built in NuevoComentarioTask. With a
 * comentario extra it shows a stored Presupuesto read-only. Every outcome of the request ends in a
 * dialog whose accept button closes the screen.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.manager.ManagerUsuarios;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ComentarioActivity extends Activity {

	private TextView edt_nombre;
	private TextView edt_fecha;
	private TextView edt_comentario;
	/**
	 * Technician id read from COMENTARIO_TECNICO_ID in rating mode and sent as the Tecnico
	 * parameter; display mode leaves it null and sends nothing.
	 */
	private String idtecnico;
	private RatingBar ratingtecnicos = null;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setIcon(R.drawable.ico);

		setContentView(R.layout.activity_comentario);
		setTitle(getResources().getString(R.string.titulo_comentario));

		edt_nombre = (TextView) findViewById(R.id.nombre);
		TextView tv_nom = (TextView) findViewById(R.id.lbl_nombre);
		edt_fecha = (TextView) findViewById(R.id.fecha);
		edt_comentario = (TextView) findViewById(R.id.edt_comentario);

		ratingtecnicos = (RatingBar) findViewById(R.id.ratingtecnicos);
		// Whole steps make the rating a whole number, which enviarComentario relies on when it
		// keeps only the first character of the rating's text form.
		ratingtecnicos.setStepSize(1.0f);

		if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("INTENT_NEXT_PUNTUAR")) {
			LinearLayout btn_guardar = (LinearLayout) findViewById(R.id.btn_guardar);
			btn_guardar.setVisibility(View.VISIBLE);

			tv_nom.setText("Tecnico");
			if (this.getIntent().getExtras().containsKey("COMENTARIO_TECNICO_NOM")) {
				edt_nombre.setText(this.getIntent().getExtras().getString("COMENTARIO_TECNICO_NOM"));
			}
			idtecnico = this.getIntent().getExtras().getString("COMENTARIO_TECNICO_ID");

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH counts from zero, hence the +1. There is no zero padding, so the
			// fifth day of the third month shows as 5/3/ followed by the year.
			edt_fecha.setText(day + "/" + (month + 1) + "/" + year);
			edt_comentario.setEnabled(true);

			btn_guardar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enviarComentario();
				}
			});
		} else if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("comentario")) {
			// The extra is read as a Presupuesto and checked for null before the fields are
			// filled; the comment field and the rating bar are then disabled.
			Presupuesto presupuesto = (Presupuesto) this.getIntent().getExtras().get("comentario");
			tv_nom.setText("Cliente");
			if (presupuesto != null) {
				edt_nombre.setText(presupuesto.getClieNombre());
				edt_fecha.setText(presupuesto.getFecha());
				edt_comentario.setEnabled(false);
				edt_comentario.setText(presupuesto.getComentarioPuntaje());
				ratingtecnicos.setRating(presupuesto.getPuntuacion());
				ratingtecnicos.setEnabled(false);
			}
		}
	}

	private void enviarComentario() {
		// When onControl fails it has already marked the empty inputs with errors, so nothing is
		// sent; the nested checks repeat its tests.
		if (onControl()) {
			if (this.ratingtecnicos.getRating() > 0) {
				if (edt_comentario.getText() != null && !edt_comentario.getText().toString().equalsIgnoreCase("")) {
					showLoader();
					// A rating of 4.0 has the text form 4.0, and substring(0, 1) sends just 4.
					new NuevoComentarioTask().execute(("" + ratingtecnicos.getRating()).substring(0, 1), edt_comentario.getText().toString());
				} 
			}
		}
	}

	/**
	 * Runs both checks without stopping at the first, so a missing rating and an empty comment are
	 * flagged together.
	 */
	private boolean onControl() {
		boolean ret = true;
		if (ratingtecnicos.getRating() == 0) {
			edt_nombre.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
			ret = false;
		}
		if (edt_comentario.getText().toString().equalsIgnoreCase("")) {
			edt_comentario.setError(Html.fromHtml("<font color='blue'>" + getResources().getString(R.string.error_camponull) + "</font>"));
			ret = false;
		}
		return ret;
	}

	/**
	 * Called from OkHttp callbacks off the UI thread, so the dialog is built inside runOnUiThread.
	 * Its accept button finishes the activity.
	 */
	private void message(final String titulo, final String mensaje) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ComentarioActivity.this, R.style.MyAlertDialogStyle);
				builder.setTitle(titulo).setMessage(mensaje).setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();	
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	class NuevoComentarioTask extends AsyncTask<String, String, String> {

		public NuevoComentarioTask() {
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// el comentario es texto libre, se codifica para no romper la query
			String request = "https://www.servicio.example/Controladores/Presupuestos/PuntuarTecnico.ashx" + "?Tecnico=" + idtecnico + "&Presupuesto=0&Puntuacion=" + params[0] + "&Comentario=" + Uri.encode(params[1]) + "&Cliente="
					+ ManagerUsuarios.getInstance().getUsuarioApp().getIdUsuSistema();

			OkHttpClient client = new OkHttpClient();
			Request req = new Request.Builder().url(request).build();
			client.newCall(req).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, final IOException e) {
					Log.d("OBNEVO", "ERROR " + e.getMessage());
					message(getResources().getString(R.string.importante), "ERROR " + e.getMessage());
					closeLoader();
				}

				@Override
				public void onResponse(Call call, final Response response) throws IOException {
					// The body is never read, so the response is closed at once; its status code
					// is still read for the checks below.
					response.close();
					// An HTTP error status is reported like a failure. Any other reply is treated as
					// saved; permission "4" gets a different notice instead of the thank-you text.
					if (!response.isSuccessful()) {
						message(getResources().getString(R.string.importante), "ERROR " + response.code());
					} else if(SessionManager.getUser().getPermiso().equalsIgnoreCase("4")){
						message(getResources().getString(R.string.importante), getResources().getString(R.string.msg_puntajeusuarionovalidado));
					}else{
						message(getResources().getString(R.string.mensaje_comentario), getResources().getString(R.string.msgcomentario));
					}
					closeLoader();
				}
			});

			return null;
		}

		protected void onPostExecute(String result) {
		}
	}


	private void showLoader() {
		// Keeps a second loader from being stacked on one that is already showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			Log.i("OBNEVO", "progressDialog != null && progressDialog.isShowing()");
		} else {
			Log.i("OBNEVO", "showLoader");
			// The dialog gets no title or message, and its content is replaced by the custom
			// progress layout.
			progressDialog = ProgressDialog.show(ComentarioActivity.this, null, null);
			progressDialog.setContentView(R.layout.progress_dialog);
		}

	}

	private void closeLoader() {
		Log.i("OBNEVO", "closeLoader");
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}

}

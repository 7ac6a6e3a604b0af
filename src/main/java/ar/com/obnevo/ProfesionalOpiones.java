/*
 * Technician menu shown after login, where each button starts a fixed Intent. The TecnicoPagar
 * Intent is one shared object, and extras are added to it after its button is wired. For
 * non-bronze plans, estadocuenta is added at once from the expiry date. When the server returns
 * pending payments, estadopago "PE" is added later. A click before that response arrives therefore
 * opens TecnicoPagar without estadopago.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.Constantes;
import ar.com.obnevo.xml.XMLPagos;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Inicio del profesional despues del login: perfil, calificaciones, descuentos, pago del plan y sorteo.
 */
public class ProfesionalOpiones extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_profesional_opciones);

		// Final so that both the click listener and the HTTP callback can use this one Intent.
		final Intent pagar = new Intent(this, TecnicoPagar.class);
		abrir(R.id.btn_perfil, new Intent(this, TecnicoPerfil.class));
		abrir(R.id.btn_calificaciones, new Intent(this, ComentariosList.class));
		abrir(R.id.btn_descuentos, new Intent(this, DescuentosList.class).putExtra("LOGIN", "LOGIN_TECNICO"));
		abrir(R.id.btn_pagar, pagar);
		abrir(R.id.btn_sorteo, new Intent(this, TecnicoSorteo.class));

		// Estado de la cuenta y pagos pendientes para TecnicoPagar, como los calcula TecnicoPerfil
		Tecnico tecnico = ManagerTecnico.getInstance().getTecnicoApp();
		// With no stored technician the buttons still work, but TecnicoPagar gets no extras.
		if (tecnico == null) {
			return;
		}
		// Bronze-plan technicians get no estadocuenta extra.
		if (tecnico.getIdPlan() != TecnicoPlan.PLAN_BRONCE) {
			pagar.putExtra("estadocuenta", estadoCuenta(tecnico.getFechaCaducidad()));
		}
		// estado=PE limits the summary to pending payments.
		String url = "https://www.servicio-hogar.example/Controladores/Cuentas/TecnicosResumenDeCuenta.ashx?id=" + tecnico.getIdUsuSistema() + "&estado=PE";
		new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			public void onFailure(Call call, IOException e) {
				Log.d("OBNEVO", "ERROR " + e.getMessage());
			}

			public void onResponse(Call call, Response response) throws IOException {
				try {
					List pagos = (List) new XMLPagos().parse(response.body().byteStream());
					// Any non-empty list marks the account as having pending payments. A null or
					// empty list adds nothing.
					if (pagos != null && pagos.size() > 0) {
						// The extra is added on the UI thread, the same thread that starts the
						// Intent on click.
						runOnUiThread(new Runnable() {
							public void run() {
								pagar.putExtra("estadopago", "PE");
							}
						});
					}
				} catch (XmlPullParserException e) {
					Log.v("OBNEVO", e.getMessage());
				}
			}
		});
	}

	/** Vencida, proxima a vencer (menos de 16 dias) o vigente, segun la fecha de caducidad dd/MM/yyyy. */
	private static int estadoCuenta(String caducidad) {
		try {
			Calendar vence = Calendar.getInstance();
			// Only the first ten characters are parsed as dd/MM/yyyy, so a trailing time part is
			// ignored. A null or shorter string throws and is handled in the catch.
			vence.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(caducidad.substring(0, 10)));
			Calendar hoy = Calendar.getInstance();
			// Whole days between the expiry and now, truncated. For example 15.9 days gives 15,
			// which is próxima a vencer, and 16.2 gives 16, which is vigente.
			long dias = (vence.getTimeInMillis() - hoy.getTimeInMillis()) / (60 * 60 * 24 * 1000);
			// Checked before the day count, so an expiry at or before now is always vencida.
			if (!vence.after(hoy)) {
				return Constantes.estadocuenta_vencida;
			}
			return dias < 16 ? Constantes.estadocuenta_proxavenc : Constantes.estadocuenta_vigente;
		} catch (Exception e) {
			// Any parse failure, including a null date, is reported as estadocuenta_gratis.
			Log.e("OBNEVO", "" + e.getMessage());
			return Constantes.estadocuenta_gratis;
		}
	}

	/**
	 * Each click starts the same Intent instance, so extras added to it after wiring still reach
	 * the next activity.
	 */
	private void abrir(int boton, final Intent intent) {
		((Button) findViewById(boton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}
}

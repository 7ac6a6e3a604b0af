/*
 * Home screen. On create it stores the device id once, starts RegistrationService, asks the server
 * managers for notification categories and notifications, and loads the current draw into
 * SessionManager.sorteo in the background. The client and professional buttons each open a profile
 * screen or a login screen, depending on the stored row's permission value. Each onResume puts the
 * stored client and technician back into the session and refills the notification list from local
 * storage.
 */
package ar.com.obnevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import ar.com.obnevo.adapter.NotificacionAdapter;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerCategoriaNotifServer;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerNotificacionesServer;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.xml.XMLSorteo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Pantalla de inicio: buscar profesionales, descuentos, cuenta del cliente, acceso del profesional,
 * acerca de, y las notificaciones guardadas.
 */
public class Main extends Activity {

	/**
	 * List of saved notifications shown on the home screen.
	 */
	private ListView listNotificaciones;
	/**
	 * Shared by the server notification fetch in onCreate and the refill in onResume.
	 */
	private NotificacionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setIcon(R.drawable.ico);
		setContentView(R.layout.activity_main);

		// Identificador del equipo que se envia como AndroidId
		if (ConfigFileManager.getAppConfig(this, "IMEI").equals("")) {
			// Written only while the "IMEI" config value is empty, so later launches keep the
			// first ANDROID_ID stored.
			ConfigFileManager.addAppConfig(this, "IMEI", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		startService(new Intent(this, RegistrationService.class));
		new ManagerCategoriaNotifServer().obtenerListaDeCategorias();
		listNotificaciones = (ListView) findViewById(R.id.list_notificaciones);
		adapter = new NotificacionAdapter(this, new ArrayList<Notificacion>()); // onResume fills it from the stored rows
		listNotificaciones.setAdapter(adapter);
		new ManagerNotificacionesServer().obtenerListaDeNotificaciones("", adapter);
		// El sorteo vigente, que muestra TecnicoSorteo
		new OkHttpClient().newCall(new Request.Builder().url("https://www.servicios-tecnicos.example/Controladores/Sorteos/LeerLista.ashx").build()).enqueue(new Callback() {
			// A failure is only logged, and SessionManager.sorteo keeps whatever it held before.
			public void onFailure(Call call, IOException e) {
				Log.d("OBNEVO", "ERROR " + e.getMessage());
			}

			@SuppressWarnings("unchecked")
			public void onResponse(Call call, Response response) throws IOException {
				try {
					// Runs on the OkHttp callback thread without checking the HTTP status. If
					// parsing throws, sorteo is left unchanged.
					SessionManager.sorteo = (Hashtable<String, String>) new XMLSorteo().parse(response.body().byteStream());
				} catch (XmlPullParserException e) {
					Log.v("OBNEVO", "(XmlPullParserException) error " + e.getMessage());
				}
			}
		});
		((Button) findViewById(R.id.btn_buscar)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, BuscarPor.class));
			}
		});
		((Button) findViewById(R.id.btn_descuentos)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, DescuentosList.class).putExtra("LOGIN", "LOGIN_USER"));
			}
		});
		((Button) findViewById(R.id.btn_micuenta)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Usuario user = ManagerUsuarios.getInstance().getUsuarioApp();
				// Only a stored client whose permission is exactly "0" opens the profile. A null
				// client or any other value goes to login with LOGIN_USER.
				if (user != null && "0".equals(user.getPermiso())) {
					startActivity(new Intent(Main.this, UsuarioPerfil.class));
				} else {
					startActivity(new Intent(Main.this, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER"));
				}
			}
		});
		((Button) findViewById(R.id.btn_profesional)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tecnico tecnico = ManagerTecnico.getInstance().getTecnicoApp();
				// Same rule for the technician: permission exactly "0" opens the options screen,
				// and anything else goes to login with LOGIN_TECNICO.
				if (tecnico != null && "0".equals(tecnico.getPermiso())) {
					startActivity(new Intent(Main.this, ProfesionalOpiones.class));
				} else {
					startActivity(new Intent(Main.this, LoginAcivity.class).putExtra("LOGIN", "LOGIN_TECNICO"));
				}
			}
		});
		((Button) findViewById(R.id.btn_acercade)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Main.this, AcercaDe.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// La sesion se pierde al reiniciar el proceso: se recupera de la base local
		if (SessionManager.getUser() == null) {
			SessionManager.setUser(ManagerUsuarios.getInstance().getUsuarioApp());
		}
		if (SessionManager.getTecnico() == null) {
			SessionManager.setTecnico(ManagerTecnico.getInstance().getTecnicoApp());
		}
		// Reloaded on every resume, so notifications saved while the screen was hidden appear when
		// it returns.
		adapter.setElementosList(ManagerNotificaciones.getInstance().getListNotificaciones());
		adapter.notifyDataSetChanged();
	}
}

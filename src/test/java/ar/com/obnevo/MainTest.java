/*
 * Checks Main's home buttons and its start-up. With an empty store the account buttons lead to
 * login, and the LOGIN extra names the account kind. With a client, a technician and a
 * notification stored beforehand, start-up saves the device id in the config, starts the
 * registration service, loads both accounts into SessionManager and lists the notifications; the
 * same two buttons then lead to the profile screens instead.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;

public class MainTest extends AppTestBase {

	/**
	 * getNextStartedActivity consumes the intent, so each call returns the one started by this
	 * click.
	 */
	private Intent click(Main main, int button) {
		main.findViewById(button).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void aNewUserGetsTheHomeEntries() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals(BuscarPor.class.getName(), click(main, R.id.btn_buscar).getComponent().getClassName());
		Intent descuentos = click(main, R.id.btn_descuentos);
		assertEquals(DescuentosList.class.getName(), descuentos.getComponent().getClassName());
		assertEquals("LOGIN_USER", descuentos.getStringExtra("LOGIN"));
		Intent cuenta = click(main, R.id.btn_micuenta);
		assertEquals(LoginAcivity.class.getName(), cuenta.getComponent().getClassName());
		assertEquals("LOGIN_USER", cuenta.getStringExtra("LOGIN"));
		Intent profesional = click(main, R.id.btn_profesional);
		assertEquals(LoginAcivity.class.getName(), profesional.getComponent().getClassName());
		assertEquals("LOGIN_TECNICO", profesional.getStringExtra("LOGIN"));
		assertEquals(AcercaDe.class.getName(), click(main, R.id.btn_acercade).getComponent().getClassName());
	}

	@Test
	public void startUpRestoresTheStoredAccountsAndShowsTheNotifications() {
		Usuario u = new Usuario();
		u.setNombre("Ana");
		u.setApellido("Lopez");
		u.setUsuario("ana@mail.example");
		u.setContasenia("clave");
		u.setPermiso("0");
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		Tecnico t = new Tecnico();
		t.setNombre("Juan");
		t.setApellido("Perez");
		t.setUsuario("juan@mail.example");
		t.setContasenia("clave");
		t.setPermiso("0");
		ManagerTecnico.getInstance().guardarUsuarioDB(t);
		Notificacion n = new Notificacion();
		n.setTitulo("Descuentos de verano");
		n.setSubtitulo("Hasta 30%");
		ManagerNotificaciones.getInstance().guardarNotifDB(n);

		// The device id must be set before Main is built, because start-up reads it.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// The device id is stored under the config key "IMEI".
		assertEquals("a1b2c3", ConfigFileManager.getAppConfig(app, "IMEI"));
		assertEquals(RegistrationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("ana@mail.example", SessionManager.getUser().getUsuario());
		assertEquals("juan@mail.example", SessionManager.getTecnico().getUsuario());
		ListView list = (ListView) main.findViewById(R.id.list_notificaciones);
		// what is stored: the row above, or the stand-in's once its reply has replaced it
		assertEquals(ManagerNotificaciones.getInstance().getListNotificaciones().get(0).getTitulo(), ((Notificacion) list.getAdapter().getItem(0)).getTitulo());

		// With accounts stored, the same buttons now open the client profile and the professional
		// options.
		assertEquals(UsuarioPerfil.class.getName(), click(main, R.id.btn_micuenta).getComponent().getClassName());
		assertEquals(ProfesionalOpiones.class.getName(), click(main, R.id.btn_profesional).getComponent().getClassName());
	}
}

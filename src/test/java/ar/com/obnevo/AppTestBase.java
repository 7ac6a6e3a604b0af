package ar.com.obnevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ar.com.obnevo.manager.ManagerDatosApp;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.sql.DBAdapter;

/**
 * Runs each test in the real ObnevoApplication (started by Robolectric from the manifest). The
 * app keeps its database managers in static singletons bound to the first Context; a device
 * process has one Application, while Robolectric makes one per test, so they are cleared after
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		// The Facebook SDK binds this service from a background thread; Robolectric would hand it a null binder.
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
	}

	@After
	public void clearSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] { DBAdapter.class, ManagerDatosApp.class, ManagerNotificaciones.class,
				ManagerTecnico.class, ManagerUsuarios.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		SessionManager.setUser(null);
		SessionManager.setTecnico(null);
	}
}

package ar.com.obnevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;

import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerDatosApp;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.sql.DBAdapter;
import ar.com.obnevo.utils.MyConnection;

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

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Lets the app's network callbacks (OkHttp threads posting to the main looper) run until cond holds, 15 s at most. */
	protected static void waitFor(Condition cond) throws Exception {
		// 300 rounds of 50 ms give the 15 s bound. The looper is idled before each check, so a
		// callback posted just before the check is seen in the same round.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Waits until no network call is starting (the app's AsyncTasks enqueue them) or running, twice in a
	 * row since a pool thread that was just handed a task still reads as waiting, and lets what they
	 * posted to the main looper run.
	 */
	protected static void waitForCalls() throws Exception {
		for (int i = 0; i < 2; i++) {
			waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(AppTestBase::callThread));
			// This pause lets a pool thread that was just handed a task leave its waiting state,
			// so the second round can catch it.
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean callThread(Thread t) {
		// A thread named "OkHttp http…" is inside a call whatever its state. AsyncTask and
		// dispatcher threads sit waiting between tasks, so they count only while RUNNABLE.
		return t.getName().startsWith("OkHttp http")
				|| (t.getName().startsWith("AsyncTask #") || t.getName().startsWith("OkHttp Dispatcher")) && t.getState() == Thread.State.RUNNABLE;
	}

	/** true while the app's progress dialog (its loader) is up. */
	protected static boolean loaderShowing() {
		// instanceof is false on null, so isShowing is never reached when no dialog has been shown
		// yet.
		return ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing();
	}

	/** Waits for the app's message dialog (not its progress dialog) and gives its text. */
	protected static String dialogMessage() throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		// The cast holds because the wait above only returns once the latest dialog is an
		// AlertDialog. String.valueOf turns a null message into "null".
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/** Like waitFor, moving the clock on too: Picasso hands its images over on delayed messages. */
	protected static void waitForPicasso(Condition cond) throws Exception {
		waitFor(() -> {
			// Each round also moves the clock 250 ms, so the 300 rounds cover up to 75 s of looper
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return cond.holds();
		});
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static void login(LoginAcivity login, String mail, String clave) {
		type(login, R.id.edt_correo, mail);
		type(login, R.id.edt_contrasenia, clave);
		login.findViewById(R.id.btn_iniciarsession).performClick();
	}

	/** Posts a URL built with its parameters as the app posts its account requests; gives the reply. */
	protected static InputStream post(String url, String campos) throws Exception {
		return new OkHttpClient().newCall(MyConnection.post(url, campos).build()).execute().body().byteStream();
	}

	protected static String get(String url) throws Exception {
		return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
	}

	/** The stand-in's seeded client 100, as a login leaves it (not yet stored). */
	protected static Usuario seededClient() {
		Usuario u = new Usuario();
		// This is the id a real login with these credentials leaves in SessionManager.
		u.setIdUsuSistema("100");
		u.setPermiso("0");
		u.setNombre("Ana");
		u.setApellido("López");
		u.setUsuario("cliente@mail.example");
		u.setContasenia("cliente123");
		return u;
	}

	@After
	public void clearSingletons() throws Exception {
		// the calls this test started answer on its own main looper, not at the next test's start
		waitForCalls();
		// Each class must declare a static field named "instance". If one is missing,
		// getDeclaredField throws and the test fails here.
		for (Class<?> c : new Class<?>[] { DBAdapter.class, ManagerDatosApp.class, ManagerNotificaciones.class,
				ManagerTecnico.class, ManagerUsuarios.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The session's user and technician are static too. Without clearing them, the next test
		// would start logged in.
		SessionManager.setUser(null);
		SessionManager.setTecnico(null);
	}
}

/*
 * Tests the technician's side of the app: ProfesionalOpiones, the TecnicoPerfil hub, and the
 * availability, licence, payment, rating and contest screens they open. Most tests first create a
 * fresh server account through the app's own URL builders (cuenta), then store it as the device's
 * only technician and the session's (local). Results are checked by reading the account back with
 * leer. Static helpers follow started intents (next, open), send every connection to a local proxy
 * that cannot answer (sinRed), and play the payment page's return inside WebComponente (pagina).
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.utils.AdministracionTecnico;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.utils.Constantes;
import ar.com.obnevo.xml.XMLTecnico;

/** C.25-C.31: the technician's profile hub and the screens it and ProfesionalOpiones open, against the stand-in. */
public class TechnicianJobsTest extends AppTestBase {



	/** The next screen the activity starts, once its network reply has arrived. */
	static Intent next(Activity a) throws Exception {
		// Peeking leaves the intent queued. Only once one is there does the get call remove and
		// return it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent i) throws Exception {
		// The class comes from the intent's component name and the cast is unchecked, so assigning
		// the result to the wrong type fails only at the caller.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** A request posted as the app posts its account requests: the URL's parameters, then xml if any. */
	static Tecnico pedir(String url, String xml) throws Exception {
		// The reply is parsed as a list of technicians and only its first element is used. With
		// xml null, the body passed on is null.
		return ((List<Tecnico>) new XMLTecnico().parse(post(url, xml != null ? "xml=" + xml : null))).get(0);
	}

	/** The account as the stand-in has it (LeerPorNumero). */
	static Tecnico leer(String numero) throws Exception {
		return pedir("https://www.servicio-hogar.example/Controladores/Cuentas/LeerPorNumero.ashx?Numero=" + numero, null);
	}

	/** A new technician account (main trade 7, licence row for trade 4) at stage paso on plan (0 = none), through the app's URL builders. */
	static Tecnico cuenta(String paso, int plan) throws Exception {
		// The account is created with RegFinalizada "1". Only the following modify call sets the
		// requested stage, the plan, main trade 7 and one licence row for trade 4.
		Tecnico t = new Tecnico();
		t.setNombre("Ana");
		t.setApellido("Ruiz");
		// nanoTime makes the email unique, so repeated runs never collide with an earlier account.
		t.setUsuario("tec" + System.nanoTime() + "@mail.example");
		t.setContasenia("clave1");
		t.setCelular("3515550000");
		t.setRegFinalizada("1");
		t.setIdUsuSistema(pedir(AdministracionTecnico.armarCrearDatos(ConfigFileManager.getContext(), t, "app"), null).getIdUsuSistema());
		t.setRegFinalizada(paso);
		t.setIdPlan(plan);
		t.setIdTipoTarea(7);
		pedir(AdministracionTecnico.armarModificarDatos(ConfigFileManager.getContext(), t), "<Matriculas><Matricula><Rubro>4</Rubro><RubroNombre>Gas</RubroNombre><MatriculaRubro></MatriculaRubro></Matricula></Matriculas>");
		// The caller gets the account as read back from the server, not the locally built object.
		return leer(t.getIdUsuSistema());
	}

	/** Stores t as the device's only technician and the session's, as a log-in on a new device does. */
	static Tecnico local(Tecnico t) {
		// Deleting every stored technician first keeps getTecnicoApp from returning an account
		// left by an earlier test.
		ManagerTecnico.getInstance().deleteAllUsuario();
		t.setPermiso("0");
		// Permission "0" and id 0 are set before saving, and the assertion requires the empty
		// string the save returns.
		t.setId(0);
		assertEquals("", ManagerTecnico.getInstance().guardarUsuarioDB(t));
		// The session gets the row as reloaded from the database, not t itself.
		SessionManager.setTecnico(ManagerTecnico.getInstance().getTecnicoApp());
		return SessionManager.getTecnico();
	}

	/** Hosts the app tried to reach during the last sinRed. */
	static final List<String> intentos = new CopyOnWriteArrayList<>();

	/** What c gives while every connection the app opens fails, as with no network. */
	static <T> T sinRed(Callable<T> c) throws Exception {
		ProxySelector red = ProxySelector.getDefault();
		intentos.clear();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				intentos.add(uri.getHost());
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			return c.call();
		} finally {
			ProxySelector.setDefault(red);
		}
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static String dialogText() throws Exception {
		// Waits until the latest dialog contains a text_dialog view, then returns that view's
		// text.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
	}

	/**
	 * Opens the profile from the home screen's profile button and waits until the name field is
	 * filled.
	 */
	private TecnicoPerfil perfil() throws Exception {
		ProfesionalOpiones home = Robolectric.buildActivity(ProfesionalOpiones.class).setup().get();
		TecnicoPerfil perfil = open(click(home, R.id.btn_perfil));
		waitFor(() -> text(perfil, R.id.edt_nombre).length() > 0);
		return perfil;
	}

	private int estadoCuenta(TecnicoPerfil perfil) {
		// Each call clicks the plan row and consumes the intent it started. It returns -1 when the
		// estadocuenta extra is missing.
		return click(perfil, R.id.ll_tipoplan).getIntExtra("estadocuenta", -1);
	}

	@Test
	public void theProfileShowsTheAccountOpensItsRowsAndSaves() throws Exception {
		Tecnico t = local(cuenta("4", 1)); // Oro, never paid: expired, one pending payment
		TecnicoPerfil perfil = perfil();
		assertEquals(t.getUsuario(), text(perfil, R.id.edt_correo));
		waitFor(() -> perfil.findViewById(R.id.mensaje2).getVisibility() == View.VISIBLE);
		// The first message shows the first ten characters of the expiry, in red for this
		// never-paid plan.
		assertEquals(app.getString(R.string.mensaje1) + " " + t.getFechaCaducidad().substring(0, 10), text(perfil, R.id.mensaje1));
		assertEquals(app.getColor(R.color.color_rojo), ((TextView) perfil.findViewById(R.id.mensaje1)).getCurrentTextColor());
		Intent plan = click(perfil, R.id.ll_tipoplan);
		assertEquals(Constantes.estadocuenta_vencida, plan.getIntExtra("estadocuenta", -1));
		assertEquals("PE", plan.getStringExtra("estadopago"));

		// The rows and screens arrays are paired by index.
		int[] rows = { R.id.ll_tecn_empresa, R.id.ll_tecn_domicilio, R.id.ll_tecn_disp, R.id.ll_tecn_pagos, R.id.ll_tecn_matric, R.id.ll_tecn_mecubro, R.id.img_tecnico };
		Class<?>[] screens = { TecnicoRegistracion3.class, TecnicoRegistracion4.class, DisponibilidadAcivity.class, PagosList.class, MatriculaActivity.class, SegurosList.class, FotoPerfil.class };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(screens[i].getName(), click(perfil, rows[i]).getComponent().getClassName());
		}
		// The insurance row and the photo are clicked again to check the mode extras they pass.
		perfil.findViewById(R.id.ll_tecn_mecubro).performClick();
		assertEquals("SEGURO_TECNICO", shadowOf(perfil).getNextStartedActivity().getStringExtra("SEGURO"));
		perfil.findViewById(R.id.img_tecnico).performClick();
		assertEquals("FOTO_EDIT", shadowOf(perfil).getNextStartedActivity().getStringExtra("FOTO_INTENT"));

		// Saving sends the edited name. The activity finishes once the server has replied, and
		// leer confirms the stored value.
		type(perfil, R.id.edt_nombre, "Anabel");
		perfil.findViewById(R.id.btn_guardar).performClick();
		waitFor(perfil::isFinishing);
		assertEquals("Anabel", leer(t.getIdUsuSistema()).getNombre());
	}

	@Test
	public void thePlanStateFollowsThePlanAndItsExpiry() throws Exception {
		local(cuenta("4", 3)); // Bronce: free, no payments, upsell banner
		TecnicoPerfil perfil = perfil();
		assertEquals(app.getString(R.string.mensaje1_gratis), text(perfil, R.id.mensaje1));
		assertEquals(View.GONE, perfil.findViewById(R.id.btn_pagar).getVisibility());
		assertEquals(Constantes.estadocuenta_gratis, estadoCuenta(perfil));
		// The latest dialog is the upsell banner. Its animation must be running, and its close
		// button must dismiss it.
		Dialog banner = ShadowDialog.getLatestDialog();
		assertTrue(((AnimationDrawable) banner.findViewById(R.id.imageGif).getBackground()).isRunning());
		banner.findViewById(R.id.imageClose).performClick();
		assertFalse(banner.isShowing());
		PagosList pagos = Robolectric.buildActivity(PagosList.class).setup().get();
		waitFor(() -> text(pagos, R.id.tv_msj_conexion).equals(app.getString(R.string.msg_sinpagos)));

		Tecnico oro = local(cuenta("4", 1));
		// Requesting the payment result URL directly marks this Oro account as paid before its
		// profile opens.
		new OkHttpClient().newCall(new Request.Builder().url("https://www.obnevo.com.ar/Pagos/Resultado.aspx?eventId=approved&xCuenta=" + oro.getIdUsuSistema()).build()).execute();
		TecnicoPerfil vigente = perfil();
		waitFor(() -> text(vigente, R.id.mensaje1).length() > 0);
		assertEquals(Constantes.estadocuenta_vigente, estadoCuenta(vigente));

		// FechaCaduca within 16 days (no account of the stand-in gets there today): the reply step of the screen's own task
		Tecnico pronto = leer(oro.getIdUsuSistema());
		// The expiry is set ten days ahead in the dd/MM/yyyy HH:mm:ss format. Running the task's
		// progress step on that account must give the near-expiry state and yellow text.
		pronto.setFechaCaducidad(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + 10 * 86400000L)));
		ReflectionHelpers.setField(vigente, "tecnico", pronto);
		vigente.new SearchDataTask().onProgressUpdate("tecnico");
		assertEquals(Constantes.estadocuenta_proxavenc, estadoCuenta(vigente));
		assertEquals(app.getColor(R.color.color_amarillo), ((TextView) vigente.findViewById(R.id.mensaje1)).getCurrentTextColor());
	}

	@Test
	public void availabilityIsSavedPerDayOrForEveryDayAndABackwardRangeIsRefused() throws Exception {
		Tecnico t = local(cuenta("4", 3));
		DisponibilidadAcivity disp = Robolectric.buildActivity(DisponibilidadAcivity.class).setup().get();
		disp.findViewById(R.id.ckb_domingo).performClick();
		// Hour spinners are set by position. Saving with this backward Sunday range is refused,
		// and the screen stays open.
		hora(disp, R.id.sp_domingoDM, 6); // 12:00 to 07:00
		disp.findViewById(R.id.btn_guardar).performClick();
		assertFalse(disp.isFinishing());
		// With Sunday unticked and Monday at positions 2, 5 and 6, the day is valid and is saved
		// as 08:00 to 20:00.
		disp.findViewById(R.id.ckb_domingo).performClick();
		hora(disp, R.id.sp_domingoDM, 0);
		disp.findViewById(R.id.ckb_lunes).performClick();
		hora(disp, R.id.sp_lunesDM, 2);
		hora(disp, R.id.sp_lunesHM, 5);
		hora(disp, R.id.sp_lunesHT, 6);
		disp.findViewById(R.id.btn_guardar).performClick();
		waitFor(disp::isFinishing);
		Tecnico leido = leer(t.getIdUsuSistema());
		assertEquals(Arrays.asList(true, false, "08:00", "20:00"), Arrays.asList(leido.isLunesM(), leido.isDomingoM(), leido.getLunesMDesde(), leido.getLunesTHasta()));
		// The session technician and the stored row follow the server. The stage stays "4", and
		// the stored availability id equals the server's.
		assertEquals(Arrays.asList("08:00", "20:00"), Arrays.asList(SessionManager.getTecnico().getLunesMDesde(), SessionManager.getTecnico().getLunesTHasta()));
		assertEquals("4", ManagerTecnico.getInstance().getTecnicoApp().getRegFinalizada());
		assertNotNull(leido.getIdDisponibilidad());
		assertEquals(leido.getIdDisponibilidad(), ManagerTecnico.getInstance().getTecnicoApp().getIdDisponibilidad());

		DisponibilidadAcivity todos = Robolectric.buildActivity(DisponibilidadAcivity.class).setup().get();
		// The all-days box applies one range to every day. Position 6 is refused again, while
		// positions 3, 6 and 8 give 09:00 to 22:00 on every day.
		todos.findViewById(R.id.ckb_todos).performClick();
		hora(todos, R.id.sp_todosDM, 6);
		todos.findViewById(R.id.btn_guardar).performClick();
		assertFalse(todos.isFinishing());
		hora(todos, R.id.sp_todosDM, 3);
		hora(todos, R.id.sp_todosHM, 6);
		hora(todos, R.id.sp_todosHT, 8);
		todos.findViewById(R.id.btn_guardar).performClick();
		waitFor(todos::isFinishing);
		leido = leer(t.getIdUsuSistema());
		assertEquals(Arrays.asList(true, true, "09:00", "22:00"), Arrays.asList(leido.isMartesT(), leido.isDomingoM(), leido.getDomingoMDesde(), leido.getSabadoTHasta()));
		assertEquals(Arrays.asList("09:00", "22:00"), Arrays.asList(SessionManager.getTecnico().getLunesMDesde(), SessionManager.getTecnico().getDomingoTHasta()));

		SessionManager.setTecnico(null); // no technician in the session: nothing to save
		DisponibilidadAcivity sin = Robolectric.buildActivity(DisponibilidadAcivity.class).setup().get();
		sin.findViewById(R.id.btn_guardar).performClick();
		assertFalse(sin.isFinishing());
	}

	private static void hora(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
	}

	@Test
	public void licenceNumbersAreSentAndReadBack() throws Exception {
		Tecnico t = local(cuenta("4", 1));
		MatriculaActivity mat = Robolectric.buildActivity(MatriculaActivity.class).setup().get();
		ViewGroup filas = (ViewGroup) mat.findViewById(R.id.linearLayoutmatr);
		// Row 0 is the main trade's licence, and row 1 is the Gas row for trade 4 that cuenta
		// created.
		assertEquals("Gas", ((TextView) filas.getChildAt(1).findViewById(R.id.lbl_rubro)).getText().toString());
		((TextView) filas.getChildAt(0).findViewById(R.id.edt_matricula)).setText("MP-77");
		((TextView) filas.getChildAt(1).findViewById(R.id.edt_matricula)).setText("MG-88");
		mat.findViewById(R.id.btn_guardar).performClick();
		// The loader must be showing right after the click, before the reply arrives.
		assertTrue(loaderShowing());
		waitFor(mat::isFinishing);
		Tecnico leido = leer(t.getIdUsuSistema());
		// The server must hold Matricula 1 with the main number, and the first licence row must
		// carry the second number.
		assertEquals(Arrays.asList(1, "MP-77", "MG-88"), Arrays.asList(leido.getMatricula(), leido.getMatriculaNumero(), leido.getMatriculas().get(0).getNumeroMatricula()));
	}

	/** Plays the payment page's end through WebComponente's own WebViewClient and returns its result to the caller. */
	private static void pagina(Activity caller, String evento) throws Exception {
		// Consumes the activity-for-result the caller started and checks that it targets the
		// payment page for the caller's account.
		ShadowActivity.IntentForResult toWeb = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals("pagos", toWeb.intent.getStringExtra("url"));
		String cuenta = toWeb.intent.getStringExtra("xCuenta");
		WebComponente web = open(toWeb.intent);
		WebView wv = (WebView) web.findViewById(R.id.webview);
		assertEquals("https://www.obnevo.com.ar/Pagos/Pagar.aspx?xCuenta=" + cuenta, shadowOf(wv).getLastLoadedUrl());
		String vuelta = "https://www.obnevo.com.ar/Pagos/Resultado.aspx?eventId=" + evento + "&xCuenta=" + cuenta;
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The return URL is fed to both shouldOverrideUrlLoading and onPageFinished. The screen's
		// button then finishes with that URL as its result.
		client.shouldOverrideUrlLoading(wv, vuelta);
		client.onPageFinished(wv, vuelta);
		web.findViewById(R.id.txv_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		assertEquals(vuelta, shadowOf(web).getResultIntent().getStringExtra("url"));
		// The result is handed back to the caller as WebComponente's, which drives the caller's
		// onActivityResult.
		shadowOf(caller).receiveResult(toWeb.intent, Activity.RESULT_OK, shadowOf(web).getResultIntent());
	}

	@Test
	public void thePlanIsPaidFromTecnicoPagarAndListedInPagosList() throws Exception {
		Tecnico t = local(cuenta("4", 2)); // Plata, unpaid
		ProfesionalOpiones home = Robolectric.buildActivity(ProfesionalOpiones.class).setup().get();
		// The home screen fills the pay intent only after its own request, so the click is
		// repeated until the intent carries payment state PE.
		waitFor(() -> "PE".equals(click(home, R.id.btn_pagar).getStringExtra("estadopago")));
		TecnicoPagar pagar = open(click(home, R.id.btn_pagar));
		waitFor(() -> text(pagar, R.id.nombre_tipoplan).length() > 0);
		// The Plata plan's name, price and discount, and its two benefit rows, come from the
		// reply.
		assertEquals(Arrays.asList("Plata", "$900", "5%"), Arrays.asList(text(pagar, R.id.nombre_tipoplan), text(pagar, R.id.txv_costoplan), text(pagar, R.id.txv_descplan6)));
		ViewGroup beneficios = (ViewGroup) pagar.findViewById(R.id.llplandetalle);
		assertEquals(2, beneficios.getChildCount());
		assertEquals("Hasta 3 rubros", text(beneficios.getChildAt(0), R.id.txv_itemdetalle));
		assertEquals(app.getString(R.string.mensaje2), text(pagar, R.id.mensaje26));
		assertEquals(View.VISIBLE, pagar.findViewById(R.id.txv_btn_pagar).getVisibility());
		pagar.findViewById(R.id.txv_btn_pagar).performClick();
		assertTrue(sinRed(() -> { // the payment result cannot be reported: its error is shown
			pagina(pagar, "approved");
			return dialogMessage();
		}).startsWith("ERROR"));
		// With connections working again, the same flow reports approval, and the server's expiry
		// moves into the future.
		pagar.findViewById(R.id.txv_btn_pagar).performClick();
		pagina(pagar, "approved");
		assertEquals("Su pago ha sido aprobado!.", dialogText());
		assertTrue(new SimpleDateFormat("dd/MM/yyyy").parse(leer(t.getIdUsuSistema()).getFechaCaducidad()).after(new Date()));
		Tecnico pago = local(leer(t.getIdUsuSistema())); // logged in again: the plan is current
		TecnicoPagar vigente = open(click(Robolectric.buildActivity(ProfesionalOpiones.class).setup().get(), R.id.btn_pagar));
		assertEquals(app.getString(R.string.mensaje1) + " " + pago.getFechaCaducidad().substring(0, 10), text(vigente, R.id.mensaje16));
		PagosList pagos = Robolectric.buildActivity(PagosList.class).setup().get();
		GridView lista = (GridView) pagos.findViewById(R.id.list_tecnicos);
		waitFor(() -> lista.getAdapter() != null);
		// The first listed payment must end in state PA.
		assertTrue(lista.getAdapter().getItem(0).toString().endsWith("(PA)"));

		local(cuenta("4", 3)); // Bronce: plan 3 is the last of the list
		TecnicoPagar bronce = Robolectric.buildActivity(TecnicoPagar.class).setup().get();
		waitFor(() -> text(bronce, R.id.nombre_tipoplan).equals("Bronce"));
	}

	@Test
	public void pagarInStepFiveAndInTheProfileOpensThePaymentPage() throws Exception {
		// Stage "3" with no plan opens registration step five. Choosing trade 7 shows the pay
		// button, and a pending page result gives the pending message.
		local(cuenta("3", 0));
		TecnicoRegistracion5 paso5 = Robolectric.buildActivity(TecnicoRegistracion5.class).setup().get();
		Spinner rubro = (Spinner) paso5.findViewById(R.id.sp_tipotarea);
		waitFor(() -> rubro.getAdapter() != null && ((Spinner) paso5.findViewById(R.id.sp_tipoplan)).getAdapter() != null);
		rubro.setSelection(7);
		assertEquals(View.VISIBLE, paso5.findViewById(R.id.txv_btn_pagar).getVisibility());
		paso5.findViewById(R.id.txv_btn_pagar).performClick();
		waitFor(() -> shadowOf(paso5).peekNextStartedActivityForResult() != null);
		pagina(paso5, "pending");
		assertEquals("Su pago aún está pendiente de confirmación.", dialogText());

		Tecnico t = local(cuenta("4", 2)); // Plata: the upsell banner leads to the Oro payment
		TecnicoPerfil perfil = perfil();
		assertEquals(View.VISIBLE, perfil.findViewById(R.id.btn_pagar).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.imageGif).performClick();
		// The banner switches the account to plan 1 on the server before the payment page is
		// played.
		waitFor(() -> leer(t.getIdUsuSistema()).getIdPlan() == 1);
		waitFor(() -> true);
		assertFalse(perfil.isFinishing());
		pagina(perfil, "approved");
		assertEquals("Su pago ha sido aprobado!.", dialogText());
		// After approval, the wait repeats until the plan row reports a current account.
		waitFor(() -> estadoCuenta(perfil) == Constantes.estadocuenta_vigente);
	}

	@Test
	public void ownRatingsTheContestAndThePromoBanner() throws Exception {
		local(cuenta("4", 3));
		ProfesionalOpiones home = Robolectric.buildActivity(ProfesionalOpiones.class).setup().get();
		// An account with no ratings shows the no-comments text. So does the screen when no
		// technician is in the session.
		ComentariosList vacia = open(click(home, R.id.btn_calificaciones));
		waitFor(() -> text(vacia, R.id.tv_msj_conexion).equals(app.getString(R.string.msg_sincomentartios)));
		SessionManager.setTecnico(null);
		ComentariosList sinSesion = Robolectric.buildActivity(ComentariosList.class).setup().get();
		waitFor(() -> text(sinSesion, R.id.tv_msj_conexion).equals(app.getString(R.string.msg_sincomentartios)));
		// Account 101 has ratings. Clicking the first one starts a screen whose comentario extra
		// is that same item.
		SessionManager.setTecnico(leer("101"));
		ComentariosList lista = Robolectric.buildActivity(ComentariosList.class).setup().get();
		GridView grid = (GridView) lista.findViewById(R.id.list_tecnicos);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		shadowOf(grid).performItemClick(0);
		assertEquals(grid.getAdapter().getItem(0), shadowOf(lista).getNextStartedActivity().getSerializableExtra("comentario"));

		// Clearing the contest and starting Main makes it load again, after which TecnicoSorteo
		// shows the draw date.
		SessionManager.sorteo = null;
		Robolectric.buildActivity(Main.class).setup();
		waitFor(() -> SessionManager.sorteo != null);
		assertEquals("Sortea el 31/12/2030", text(open(click(home, R.id.btn_sorteo)), R.id.txv_fecha));
		// Permission "8" makes the contest screen show the pending-registration text instead of
		// the date.
		SessionManager.getTecnico().setPermiso("8");
		TecnicoSorteo sorteo = open(click(home, R.id.btn_sorteo));
		assertTrue(text(sorteo, R.id.txv_fecha).startsWith("¡Tu registración aún está pendiente!"));
		assertEquals("sorteo", click(sorteo, R.id.txv_terminos).getStringExtra("url"));

		// On the standalone promo, tapping the animation and then close must leave the activity
		// open.
		Animation promo = Robolectric.buildActivity(Animation.class).setup().get();
		assertTrue(((AnimationDrawable) promo.findViewById(R.id.imageGif).getBackground()).isRunning());
		promo.findViewById(R.id.imageGif).performClick();
		promo.findViewById(R.id.imageClose).performClick();
		assertFalse(promo.isFinishing());
	}
}

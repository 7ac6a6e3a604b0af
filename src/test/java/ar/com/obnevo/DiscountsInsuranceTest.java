/*
 * Drives the discount and insurance screens end to end under Robolectric, starting each activity
 * from the intent the previous screen started and checking shown texts, extras, dialogs and the
 * built insurer link. The helpers chain together: open turns a captured intent into a running
 * activity, continuar picks a locality and waits for the logo grid, tap presses one logo and
 * returns the intent it started, and verMas opens that detail and waits until its company text is
 * filled. The assertions depend on the server replies the tests are run against: entry counts per
 * locality, texts, tokens and the province list. SessionManager holds static session state, and
 * one test puts a technician into it between two clicks on the same screen.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ar.com.obnevo.entity.Descuento;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.AdministracionDescuentos;

/** Discounts (B.14, B.15) and MeCubro insurance (B.16, B.17) through the real screens and the stand-in. */
public class DiscountsInsuranceTest extends AppTestBase {

	/** Like waitFor, also moving the clock: Picasso hands loaded logos over after a delay. */

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent i) throws Exception {
		// Resolves the activity class from the intent's component, so the intent must name an
		// explicit class. The intent itself is passed so that its extras reach the activity.
		// setup() runs the activity through create, start and resume, so its views exist on
		// return.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}



	/** Picks a locality (0 = any), presses "Continuar" and waits for the logos. */
	private static LinearLayout continuar(DescuentosList list, int localidad) throws Exception {
		Spinner ciudad = (Spinner) list.findViewById(R.id.sp_ciudad);
		// The city spinner is filled asynchronously, and selecting before it has an adapter would
		// pick nothing.
		waitForPicasso(() -> ciudad.getAdapter() != null);
		// Index 0 is "any"; in these tests index 1 shows as Córdoba and index 3 is a locality that
		// has only a professionals' offer.
		ciudad.setSelection(localidad);
		list.findViewById(R.id.btn_continuar).performClick();
		// The click shows a loading dialog that hides once the reply is handled, so its closing
		// marks the moment the grid is ready.
		waitForPicasso(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The same LinearLayout instance is returned on every call, so a grid reference held by a
		// caller sees later refills.
		return (LinearLayout) list.findViewById(R.id.grid_descuento);
	}

	/**
	 * getNextStartedActivity consumes the intent, so each call returns only the intent started by
	 * this click.
	 */
	private static Intent tap(DescuentosList list, LinearLayout grid, int i) {
		grid.getChildAt(i).findViewById(R.id.img_comercio).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	private static DescuentosVerMas verMas(Intent i) throws Exception {
		DescuentosVerMas cupon = open(i);
		// An empty company text means the discount has not arrived yet.
		waitForPicasso(() -> text(cupon, R.id.txv_empresa).length() > 0);
		return cupon;
	}

	@Test
	public void aClientBrowsesALocalitysDiscountsAndGetsACoupon() throws Exception {
		DescuentosList list = open(new Intent(app, DescuentosList.class).putExtra("LOGIN", "LOGIN_USER"));
		LinearLayout grid = continuar(list, 1);
		assertEquals("Córdoba", ((Spinner) list.findViewById(R.id.sp_ciudad)).getSelectedItem().toString());
		// Locality 1 lists 2 entries while the "all" box is off.
		assertEquals(2, grid.getChildCount());
		list.findViewById(R.id.ckb_todos).performClick();
		assertEquals(4, continuar(list, 1).getChildCount());
		list.findViewById(R.id.ckb_todos).performClick();
		continuar(list, 1);

		Intent detalle = tap(list, grid, 0);
		// The list was opened with the string extra "LOGIN_USER", but the detail receives LOGIN as
		// the int account type.
		assertEquals(Usuario.TIPO_CUENTA_CLIENTE, detalle.getIntExtra("LOGIN", 0));
		DescuentosVerMas cupon = verMas(detalle);
		assertEquals("Pinturería del Sur", text(cupon, R.id.txv_empresa));
		assertEquals("20%", text(cupon, R.id.txv_porcentaje));
		assertEquals("Reembolso máximo: $ 2000", text(cupon, R.id.txv_reembolso));
		assertEquals("Válido hasta: 31/12/2030", text(cupon, R.id.txv_valido));

		// With no session yet, downloading sends the user to login, and the INTENT_NEXT_DESCUENTO
		// extra set to 1 brings the flow back here.
		cupon.findViewById(R.id.ll_descarga).performClick();
		Intent toLogin = shadowOf(cupon).getNextStartedActivity();
		assertEquals(1, toLogin.getIntExtra("INTENT_NEXT_DESCUENTO", 0));
		LoginAcivity login = open(toLogin);
		((EditText) login.findViewById(R.id.edt_correo)).setText("cliente@mail.example");
		((EditText) login.findViewById(R.id.edt_contrasenia)).setText("cliente123");
		login.findViewById(R.id.btn_iniciarsession).performClick();
		// The coupon screen stays open under the login, so once login finishes the same download
		// button now sends the coupon.
		waitForPicasso(login::isFinishing);

		cupon.findViewById(R.id.ll_descarga).performClick();
		assertEquals("El cupón ha sido enviado a su cuenta de mail, para que pueda descargarlo y canjearlo en el comercio.", dialogMessage());
	}

	@Test
	public void technicianOffersNeedATechnicianAccount() throws Exception {
		// Río Cuarto has only an offer for professionals
		DescuentosList list = open(new Intent(app, DescuentosList.class).putExtra("LOGIN", "LOGIN_TECNICO"));
		LinearLayout grid = continuar(list, 3);
		assertEquals(1, grid.getChildCount());
		DescuentosVerMas cupon = verMas(tap(list, grid, 0));
		assertEquals("Corralón Técnico", text(cupon, R.id.txv_empresa));

		cupon.findViewById(R.id.ll_descarga).performClick();
		// With no technician session, a technician-only coupon is refused with the not-logged-in
		// message.
		assertEquals(app.getString(R.string.msg_nologindescargardescuento), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		Tecnico desconocido = new Tecnico();
		desconocido.setIdUsuSistema("999999");
		// A technician whose system id the server does not know gets through the session check,
		// but sending fails.
		SessionManager.setTecnico(desconocido);
		cupon.findViewById(R.id.ll_descarga).performClick();
		assertEquals("El cupon no se ha envio. Intente mas tarde.", dialogMessage());

		DescuentosList cliente = open(new Intent(app, DescuentosList.class).putExtra("LOGIN", "LOGIN_USER"));
		// The same locality seen as a client shows no entries, so the connection banner is reused
		// to show the no-discounts message.
		assertEquals(0, continuar(cliente, 3).getChildCount());
		assertEquals(View.VISIBLE, cliente.findViewById(R.id.include_conexion).getVisibility());
		assertEquals(app.getString(R.string.msg_sindescuentos), text(cliente, R.id.tv_msj_conexion));
	}

	@Test
	public void theListAddressCarriesTheProvince() throws Exception {
		// Builds the list request for locality "1" with a province code and fetches it. The reply
		// has an entry of that province and lacks the entry listed earlier for Córdoba, so the
		// province in the request selects the entries.
		String lista = get(AdministracionDescuentos.armarLeerLista(app, "1", "AR-C"));
		assertTrue(lista.contains("Cerrajería 24 h Palermo") && !lista.contains("Pinturería del Sur"));
	}

	@Test
	public void aProfessionalsDiscountsOpenFromHisProfile() throws Exception {
		// DESCUENTO_TECNICO_CANT 1 makes the profile's discount label open the single discount
		// directly.
		Intent perfil = new Intent(app, TecnicoAcivity.class).putExtra("id", "101").putExtra("DESCUENTO_TECNICO_CANT", 1);
		TecnicoAcivity tecnico = open(perfil);
		waitForPicasso(() -> tecnico.findViewById(R.id.ll_descuento).getVisibility() == View.VISIBLE);
		tecnico.findViewById(R.id.lbl_descuento).performClick();
		DescuentosVerMas uno = verMas(shadowOf(tecnico).getNextStartedActivity());
		assertEquals("Plomería Pérez", text(uno, R.id.txv_empresa));
		uno.findViewById(R.id.btn_verperfil).performClick();
		// From the discount, "ver perfil" goes back to the same professional by id.
		assertEquals("101", shadowOf(uno).getNextStartedActivity().getStringExtra("id"));

		// several: this professional's list only, seen as a client (S1)
		TecnicoAcivity otro = open(perfil.putExtra("DESCUENTO_TECNICO_CANT", 2));
		waitForPicasso(() -> otro.findViewById(R.id.ll_descuento).getVisibility() == View.VISIBLE);
		otro.findViewById(R.id.lbl_descuento).performClick();
		DescuentosList list = open(shadowOf(otro).getNextStartedActivity());
		// Locality 0 (any) still lists only this professional's one discount.
		LinearLayout grid = continuar(list, 0);
		assertEquals(1, grid.getChildCount());
		assertEquals(Usuario.TIPO_CUENTA_CLIENTE, tap(list, grid, 0).getIntExtra("LOGIN", 0));
	}

	@Test
	public void aClientBuysAProfessionalsAccidentInsurance() throws Exception {
		// The seeded client gets a phone, an address and a province and is saved, so the form can
		// prefill the contracting party from the store.
		Usuario u = seededClient();
		u.setCelular("+5493515550001");
		u.setDireccion("Obispo Trejo");
		u.setCodProvincia("AR-X");
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		TecnicoAcivity tecnico = open(new Intent(app, TecnicoAcivity.class).putExtra("id", "102"));
		waitForPicasso(() -> text(tecnico, R.id.nombre).length() > 0);
		tecnico.findViewById(R.id.btn_mecubro).performClick();

		// The form prefills the contracting party from the stored client and the insured person
		// from professional 102.
		MecubroActivity form = open(shadowOf(tecnico).getNextStartedActivity());
		assertEquals("Ana López", text(form, R.id.edt_nombre_contratante));
		assertEquals("Córdoba", text(form, R.id.edt_provincia_contratante));
		assertEquals("Gómez", text(form, R.id.edt_apellido_asegurado));
		assertEquals("1985-09-02", text(form, R.id.edt_fnacimiento_asegurado));
		assertEquals("30333444", text(form, R.id.edt_numdoc_asegurado));
		Spinner provincias = (Spinner) form.findViewById(R.id.sp_prov_norep);
		waitForPicasso(() -> provincias.getAdapter() != null);
		// All 24 provinces are loaded before one is picked; index 5 is sent as norep_provincia_id
		// "5".
		assertEquals(24, provincias.getAdapter().getCount());
		provincias.setSelection(5);
		((EditText) form.findViewById(R.id.edt_numdoc_contratante)).setText("30111222");
		((EditText) form.findViewById(R.id.edt_nombre_norep)).setText("Ana López");
		((EditText) form.findViewById(R.id.edt_domicilio_norep)).setText("Obispo Trejo 250");
		((EditText) form.findViewById(R.id.edt_localidad_norep)).setText("Córdoba");
		((Spinner) form.findViewById(R.id.sp_tipodoc_norep)).setSelection(1);
		((EditText) form.findViewById(R.id.edt_numdoc_norep)).setText("20301112223");
		((Spinner) form.findViewById(R.id.sp_actividad_asegurado)).setSelection(1);
		// Saving builds the insurer link and starts the web screen with the url extra "mecubro".
		form.findViewById(R.id.btn_guardar).performClick();

		Intent web = shadowOf(form).getNextStartedActivity();
		assertEquals("mecubro", web.getStringExtra("url"));
		WebComponente page = open(web);
		String link = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// Names and mail are percent-encoded in the link, so accented letters and '@' appear as
		// escapes.
		assertTrue(link, link.startsWith("https://mecubro.com/link/Meclinks/add?contratante_name=Ana%20L%C3%B3pez&contratante_email=cliente%40mail.example"));
		// each typed value reaches the insurer as typed ('+' of the phone included)
		String[] sent = { "contratante_celular", "+5493515550001", "contratante_documento_tipo_id", "01", "contratante_documento", "30111222",
				"asegurado_nombre", "María", "asegurado_apellido", "Gómez", "asegurado_documento_tipo_id", "01", "asegurado_documento", "30333444",
				"norep_name", "Ana López", "norep_documento_tipo_id", "02", "norep_documento", "20301112223",
				"norep_domicilio", "Obispo Trejo 250, Córdoba", "norep_provincia_id", "5" };
		// sent holds name and expected value pairs, so the loop steps by 2; getQueryParameter
		// decodes each value before the compare, and the name is the failure message.
		for (int i = 0; i < sent.length; i += 2) {
			assertEquals(sent[i], sent[i + 1], Uri.parse(link).getQueryParameter(sent[i]));
		}
		// Only the start of the contracting party's address is checked, so text the screen adds
		// after the stored street does not break the test.
		assertTrue(link, Uri.parse(link).getQueryParameter("contratante_domicilio").startsWith("Obispo Trejo"));
	}

	@Test
	public void aClientWithNoAddressIsSentToHisProfileFirst() throws Exception {
		// nanoTime makes the mail unique, so creating the account cannot clash with one made by an
		// earlier run.
		String mail = "sindireccion" + System.nanoTime() + "@mail.example";
		// Creates a client account that has only a name and mail, with no address; close releases
		// the response.
		post("https://www.tallerapp.example/Controladores/Cuentas/Crear.ashx?Tipo=1&Nombre=Eva&Apellido=Ruiz&Mail=" + mail + "&Clave=clave1", null).close();
		TecnicoAcivity tecnico = open(new Intent(app, TecnicoAcivity.class).putExtra("id", "102"));
		waitForPicasso(() -> text(tecnico, R.id.nombre).length() > 0);
		tecnico.findViewById(R.id.btn_mecubro).performClick();
		LoginAcivity login = open(shadowOf(tecnico).getNextStartedActivity());
		login(login, mail, "clave1");
		// After login the insurance flow stops here, because the profile has no address.
		assertEquals("Debe completar los datos de su perfil antes de contratar el seguro.", dialogMessage());
	}

	@Test
	public void missingInsuranceDataIsMarked() throws Exception {
		// A no-op executor means the async tasks never run, so the province spinner stays empty
		// throughout this test.
		ShadowPausedAsyncTask.overrideExecutor(r -> { });   // the provinces have not arrived
		Tecnico t = new Tecnico();
		t.setNombre("Juan");
		t.setApellido("Pérez");
		t.setUsuario("juan.perez@mail.example");
		// A phone that is not a number is marked with error_campo, while the empty fields below
		// get error_camponull.
		t.setCelular("celular");
		t.setCodProvincia("AR-X");
		MecubroActivity form = open(new Intent(app, MecubroActivity.class).putExtra("url", "mecubro").putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", t));
		form.findViewById(R.id.btn_guardar).performClick();

		assertEquals("Debe indicar sobre que rubro necesita contratar el seguro. Por favor complete los campos faltantes.", dialogMessage());
		assertEquals(app.getString(R.string.error_campo), ((EditText) form.findViewById(R.id.edt_cel_contratante)).getError().toString());
		for (int id : new int[] { R.id.edt_numdoc_contratante, R.id.edt_numdoc_asegurado, R.id.edt_nombre_norep, R.id.edt_localidad_norep }) {
			assertEquals(app.getString(R.string.error_camponull), ((EditText) form.findViewById(id)).getError().toString());
		}
		// No activity is started while data is missing.
		assertNull(shadowOf(form).getNextStartedActivity());

		// everything typed, but no province to pick yet
		ShadowDialog.getLatestDialog().dismiss();
		// campos[i] goes into the field ids[i]; both arrays are kept in the same order.
		String[] campos = { "+5493515550002", "20111222", "20111222", "Juan Pérez", "Belgrano 10", "Córdoba", "20111222" };
		int[] ids = { R.id.edt_cel_contratante, R.id.edt_numdoc_contratante, R.id.edt_numdoc_asegurado, R.id.edt_nombre_norep,
				R.id.edt_domicilio_norep, R.id.edt_localidad_norep, R.id.edt_numdoc_norep };
		for (int i = 0; i < ids.length; i++) {
			type(form, ids[i], campos[i]);
		}
		type(form, R.id.edt_fnacimiento_asegurado, "1980-01-02");
		((Spinner) form.findViewById(R.id.sp_actividad_asegurado)).setSelection(1);
		form.findViewById(R.id.btn_guardar).performClick();
		// Every field is filled and an activity is chosen, so only the generic suffix remains; the
		// missing province still blocks saving.
		assertEquals(" Por favor complete los campos faltantes.", dialogMessage());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void aDiscountWithNoPhotoIsShownAndNoDiscountClosesTheLoader() throws Exception {
		Descuento sinFoto = new Descuento();
		sinFoto.setComercioNombre("Ferretería Centro");
		// A discount with no photo is passed in whole, so the detail screen shows its name without
		// loading anything.
		DescuentosVerMas cupon = open(new Intent(app, DescuentosVerMas.class).putExtra("descuento", sinFoto).putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE));
		assertEquals("Ferretería Centro", text(cupon, R.id.txv_empresa));

		// professional 102 offers no discount
		open(new Intent(app, DescuentosVerMas.class).putExtra("DESCUENTO_TECNICO_ID", "102").putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE));
		// The test passes only if the loading dialog closes even though the reply holds no
		// discount.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aClientListsHisInsurancesFromHisProfile() throws Exception {
		Usuario u = seededClient();
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		UsuarioPerfil perfil = open(new Intent(app, UsuarioPerfil.class));
		waitForPicasso(() -> ((Spinner) perfil.findViewById(R.id.sp_prov)).getAdapter() != null);
		perfil.findViewById(R.id.ll_usu_mecubro).performClick();
		Intent toSeguros = shadowOf(perfil).getNextStartedActivity();
		// The profile passes the stored client's token to the insurance list.
		assertEquals("tok-cliente-100", toSeguros.getStringExtra("SEGURO_TOKEN"));

		SegurosList seguros = open(toSeguros);
		GridView grid = (GridView) seguros.findViewById(R.id.list_tecnicos);
		// The grid fills asynchronously; the row is then built straight from the adapter, so it
		// needs no layout pass.
		waitForPicasso(() -> grid.getAdapter().getCount() > 0);
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("Plomería", text(row, R.id.label));
		assertEquals("Contratante: López, Ana", text(row, R.id.lbl_contratante));
		assertEquals("Monto: 350.00", text(row, R.id.lbl_monto));
		assertEquals("Fecha Desde: 2025-03-01", text(row, R.id.lbl_fdesde));
		assertEquals("Fecha Hasta: 2025-03-02", text(row, R.id.lbl_fhasta));
		assertEquals("Identificador Mecubro: MC-0001", text(row, R.id.lbl_identificador));
	}

	@Test
	public void noTokenOrNoInsuranceSaysSo() throws Exception {
		// A missing token and a token with no insurances both end at the same no-insurances
		// banner.
		for (String token : new String[] { null, "tok-sin-seguros" }) {
			SegurosList seguros = open(new Intent(app, SegurosList.class).putExtra("SEGURO", "SEGURO_USER").putExtra("SEGURO_TOKEN", token));
			waitForPicasso(() -> seguros.findViewById(R.id.include_conexion).getVisibility() == View.VISIBLE);
			assertEquals(app.getString(R.string.msg_sinseguros), text(seguros, R.id.tv_msj_conexion));
		}
	}

	@Test
	public void offlineScreensShowTheBanner() throws Exception {
		// A null active network makes each screen see itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Notificacion n = new Notificacion();
		n.setTitulo("Hola");
		Intent[] intents = { new Intent(app, DescuentosList.class).putExtra("LOGIN", "LOGIN_USER"),
				new Intent(app, DescuentosVerMas.class).putExtra("DESCUENTO_TECNICO_ID", "101").putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE),
				new Intent(app, NotificacionActivity.class).putExtra("tipo", 1).putExtra("notificacion", n) };
		for (Intent i : intents) {
			Activity a = open(i);
			// The short class name is the failure message, so a failure names the screen that did
			// not show the banner.
			assertEquals(i.getComponent().getShortClassName(), View.VISIBLE, a.findViewById(R.id.include_conexion).getVisibility());
		}
	}
}

/*
 * Drives the technician log-in and the five registration screens with Robolectric, checking both
 * which screen opens next and what the server stored after each save. Each test starts a screen
 * from the Intent the previous screen fired. Activity results are handed back by hand with
 * receiveResult, and the stored account is read back with leer to compare fields. The
 * Geocodificador shadow replaces the device geocoder in one test, so the position computed from an
 * address is fixed. The private helpers wrap repeated steps: accepting the latest dialog, ticking
 * an extra-trade box by position, and filling step one with a valid set of fields.
 */
package ar.com.obnevo;

import static ar.com.obnevo.TechnicianJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import ar.com.obnevo.entity.Tecnico;

/** C.19-C.24: technician log-in and the registration steps 1, 3, 4, 5 and 2, against the stand-in. */
public class TechnicianRegistrationTest extends AppTestBase {


	/**
	 * A wrong password keeps the user on the log-in screen with the error dialog, and the right
	 * one opens ProfesionalOpiones with account 102 in the session. An account whose registration
	 * is not finished is routed to step 3 instead.
	 */
	@Test
	public void aTechnicianLogsInFromMainAndIsRoutedOnTheReply() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.btn_profesional).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		LoginAcivity login = Robolectric.buildActivity(LoginAcivity.class, toLogin).setup().get();
		login(login, "maria.gomez@mail.example", "otra");
		assertEquals(app.getString(R.string.error_usu_result_passincorrecta), dialogMessage());
		login(login, "maria.gomez@mail.example", "tecnico123");
		assertEquals(ProfesionalOpiones.class.getName(), next(login).getComponent().getClassName());
		assertEquals("102", SessionManager.getTecnico().getIdUsuSistema());

		Tecnico pendiente = cuenta("1", 0); // registration not finished: Validar answers 8
		// A fresh activity is built from the same Intent, so the started activity read afterwards
		// belongs to this second log-in only.
		LoginAcivity again = Robolectric.buildActivity(LoginAcivity.class, toLogin).setup().get();
		login(again, pendiente.getUsuario(), "clave1");
		assertEquals(TecnicoRegistracion3.class.getName(), next(again).getComponent().getClassName());
	}

	/**
	 * Walks steps 1, 3, 4, 5 and 2 in that order and asserts that RegFinalizada goes 1, 2, 3, 4
	 * after each save. It then logs in with the new credentials.
	 */
	@Test
	public void aNewTechnicianRegistersStepByStep() throws Exception {
		LoginAcivity login = Robolectric.buildActivity(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_TECNICO")).setup().get();
		login.findViewById(R.id.btn_registrar).performClick();
		TecnicoRegistracion1 paso1 = open(next(login));
		// System.nanoTime keeps the mail unique between runs, because step 1 refuses a mail that
		// already exists (see stepOneChecksItsFieldsAndRefusesAnExistingMail).
		String mail = "alta" + System.nanoTime() + "@mail.example";
		fillStepOne(paso1, mail);
		paso1.findViewById(R.id.btn_guardar).performClick();
		Intent toPaso3 = next(paso1);
		// The LOGIN extra set on the log-in screen must still be present in the Intent for step 3.
		assertEquals("LOGIN_TECNICO", toPaso3.getStringExtra("LOGIN"));
		String id = SessionManager.getTecnico().getIdUsuSistema();
		assertEquals("1", leer(id).getRegFinalizada());

		TecnicoRegistracion3 paso3 = open(toPaso3);
		type(paso3, R.id.edt_razonsocial, "Gas & Agua Sur");
		type(paso3, R.id.edt_web, "www.gassur.example");
		((Spinner) paso3.findViewById(R.id.sp_condicimposit)).setSelection(1); // Responsable Inscripto: CUIT
		// The CUIT field appears only after the spinner's selection has been handled, so the test
		// waits for it to be visible before typing.
		waitFor(() -> paso3.findViewById(R.id.edt_cuit).getVisibility() == View.VISIBLE);
		type(paso3, R.id.edt_cuit, "20301112223");
		paso3.findViewById(R.id.btn_guardar).performClick();
		TecnicoRegistracion4 paso4 = open(next(paso3));
		Tecnico leido = leer(id);
		// The 11 digits typed are stored with dashes after the second and the tenth digit:
		// 20301112223 becomes 20-30111222-3.
		assertEquals(Arrays.asList("2", "Gas & Agua Sur", "CUIT", "20-30111222-3"), Arrays.asList(leido.getRegFinalizada(), leido.getEmpresa(), leido.getTipoDocumento(), leido.getnDocumento()));

		Spinner prov = (Spinner) paso4.findViewById(R.id.sp_prov);
		waitFor(() -> prov.getAdapter() != null);
		prov.setSelection(5); // Córdoba
		Intent toSearch = click(paso4, R.id.imgSearchLoc);
		// Spinner position 5 is sent to the search screen as the province code AR-X.
		assertEquals("AR-X", toSearch.getStringExtra("provincia"));
		SearchLocationActivity search = open(toSearch);
		ListView cities = (ListView) search.findViewById(R.id.cityList);
		search.findViewById(R.id.imgSearch).performClick();
		waitFor(() -> cities.getAdapter().getCount() > 2);
		// The city at list position 2 is chosen and the confirmation is accepted, which finishes
		// the search screen. Its result Intent is then handed to step 4 by hand.
		shadowOf(cities).performItemClick(2);
		dialogMessage();
		aceptar();
		waitFor(search::isFinishing);
		shadowOf(paso4).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).getResultIntent());

		// The permission and an enabled GPS provider are set before the GPS button is tapped.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Intent toMap = click(paso4, R.id.btn_gps);
		assertEquals("MAPS_PERFIL", toMap.getStringExtra("MAPS"));
		MapsActivity map = open(toMap);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-31.41);
		fix.setLongitude(-64.19);
		// This simulated fix, -31.41 and -64.19, is the latitude that step 4 stores, as checked
		// further down.
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> true);
		map.findViewById(R.id.btn_next).performClick();
		shadowOf(paso4).receiveResult(toMap, Activity.RESULT_OK, shadowOf(map).getResultIntent());

		type(paso4, R.id.edt_direccion, "Colon");
		type(paso4, R.id.edt_nro, "1200");
		paso4.findViewById(R.id.btn_guardar).performClick();
		TecnicoRegistracion5 paso5 = open(next(paso4));
		leido = leer(id);
		assertEquals("3", leido.getRegFinalizada());
		// The locality comes from the city picked in the search, while the coordinates come from
		// the map fix.
		assertEquals("Villa Carlos Paz", leido.getLocalidad());
		assertEquals(-31.41, leido.getLatitud(), 1e-6);

		Spinner plan = (Spinner) paso5.findViewById(R.id.sp_tipoplan), rubro = (Spinner) paso5.findViewById(R.id.sp_tipotarea);
		waitFor(() -> plan.getAdapter() != null && rubro.getAdapter() != null);
		// Plata allows 3 extra trades, so ticking two of them, at positions 5 and 7, stays within
		// the limit. They are stored as "5,7".
		plan.setSelection(1); // Plata: 3 extra trades
		rubro.setSelection(4); // Gas
		waitFor(() -> true);
		checkExtra(paso5, 5);
		checkExtra(paso5, 7);
		paso5.findViewById(R.id.txv_btn).performClick();
		// Saving step 5 first shows the msj_seguros question, and accepting it is what leads on to
		// step 2.
		assertEquals(app.getString(R.string.msj_seguros), dialogMessage());
		aceptar();
		Intent toPaso2 = next(paso5);
		leido = leer(id);
		assertEquals("4", leido.getRegFinalizada());
		// Plan position 1 is stored as plan id 2, and trade position 4 as trade id 4.
		assertEquals(Arrays.asList(2, 4, "5,7", "1"), Arrays.asList(leido.getIdPlan(), leido.getIdTipoTarea(), leido.getIdotrosrubros(), leido.getRecibeInfo()));
		assertEquals(Arrays.asList("Electricidad", "Plomería"), Arrays.asList(leido.getMatriculas().get(0).getNombreRubro(), leido.getMatriculas().get(1).getNombreRubro()));
		// MatriculaActivity, built on its own, lists the same trades. Child 0 of its container is
		// skipped, and children 1 and 2 hold the two rows.
		android.view.ViewGroup filas = (android.view.ViewGroup) Robolectric.buildActivity(MatriculaActivity.class).setup().get().findViewById(R.id.linearLayoutmatr);
		assertEquals(Arrays.asList("Electricidad", "Plomería"), Arrays.asList(text(filas.getChildAt(1), R.id.lbl_rubro), text(filas.getChildAt(2), R.id.lbl_rubro)));

		TecnicoRegistracion2 paso2 = open(toPaso2);
		// Step 2 shows the success text followed by the mail given in step 1.
		assertEquals(app.getString(R.string.msj_registracionexito) + " " + mail, text(paso2, R.id.txv_nombre));
		paso2.findViewById(R.id.btn_guardar).performClick();
		assertTrue(paso2.isFinishing());

		// the new technician logs in with the password given in step 1
		LoginAcivity otra = Robolectric.buildActivity(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_TECNICO")).setup().get();
		login(otra, mail, "clave1");
		assertEquals(ProfesionalOpiones.class.getName(), next(otra).getComponent().getClassName());
	}

	/**
	 * Presses OK on the most recent dialog. The cast requires that dialog to be an AlertDialog.
	 */
	private static void aceptar() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Clicks the child at index i, counted from 0, of the extra-trades container, which is
	 * expected to be a CheckBox.
	 */
	private static void checkExtra(TecnicoRegistracion5 paso5, int i) {
		((CheckBox) ((android.view.ViewGroup) paso5.findViewById(R.id.llotrosrubros)).getChildAt(i)).performClick();
	}

	/**
	 * These values pass every check: the password and its confirmation match, the mobile number
	 * has digits only, and the terms are accepted. Tests change single fields afterwards to hit
	 * one check at a time.
	 */
	private static void fillStepOne(TecnicoRegistracion1 paso1, String mail) {
		type(paso1, R.id.edt_nombre, "Luis");
		type(paso1, R.id.edt_apellido, "Sosa");
		type(paso1, R.id.edt_correo, mail);
		type(paso1, R.id.edt_cel, "3515551234");
		type(paso1, R.id.edt_contrasenia, "clave1");
		type(paso1, R.id.edt_confirmacontr, "clave1");
		((CheckBox) paso1.findViewById(R.id.cbx_terminos)).setChecked(true);
	}

	/** Taps save: the loader stays up while the request runs, and the reply closes the step. */
	private static void guardarConCarga(Activity paso, int boton) throws Exception {
		paso.findViewById(boton).performClick();
		// The loader is checked right after the tap and before waiting, because the reply closes
		// the step.
		assertTrue(loaderShowing());
		waitFor(paso::isFinishing);
	}

	/**
	 * Step 1 is saved as a new account. Steps 3, 4 and 5 are then saved while editing an account
	 * whose registration is complete; each must show the loader and then close.
	 */
	@Test
	public void eachStepKeepsItsLoaderUpUntilTheServerAnswers() throws Exception {
		TecnicoRegistracion1 paso1 = Robolectric.buildActivity(TecnicoRegistracion1.class).setup().get();
		fillStepOne(paso1, "carga" + System.nanoTime() + "@mail.example");
		guardarConCarga(paso1, R.id.btn_guardar);

		Tecnico t = cuenta("4", 3); // editing from the profile: each step closes on the reply
		// The account is given a locality id so that step 4 has one to save.
		t.setIdLocalidad("1");
		local(t);
		guardarConCarga(Robolectric.buildActivity(TecnicoRegistracion3.class).setup().get(), R.id.btn_guardar);
		guardarConCarga(Robolectric.buildActivity(TecnicoRegistracion4.class).setup().get(), R.id.btn_guardar);
		TecnicoRegistracion5 paso5 = Robolectric.buildActivity(TecnicoRegistracion5.class).setup().get();
		// Step 5 saves only once a main trade is selected and the plans have loaded, so the test
		// waits for both.
		waitFor(() -> ((Spinner) paso5.findViewById(R.id.sp_tipotarea)).getSelectedItemPosition() > 0 && ((Spinner) paso5.findViewById(R.id.sp_tipoplan)).getAdapter() != null);
		guardarConCarga(paso5, R.id.txv_btn);
	}

	/**
	 * Monotributista, at position 2, also switches to CUIT. The saved number must be the one typed
	 * in the CUIT field, replacing the stored DNI: 27305556669 becomes 27-30555666-9.
	 */
	@Test
	public void stepThreeSavesTheNumberOfTheFieldItShows() throws Exception {
		Tecnico t = cuenta("4", 3);
		t.setCondicIva("0");
		t.setTipoDocumento("DNI");
		t.setnDocumento("30111222");
		local(t);
		TecnicoRegistracion3 paso3 = Robolectric.buildActivity(TecnicoRegistracion3.class).setup().get();
		((Spinner) paso3.findViewById(R.id.sp_condicimposit)).setSelection(2); // Monotributista: CUIT
		waitFor(() -> paso3.findViewById(R.id.edt_cuit).getVisibility() == View.VISIBLE);
		type(paso3, R.id.edt_cuit, "27305556669");
		paso3.findViewById(R.id.btn_guardar).performClick();
		waitFor(paso3::isFinishing);
		Tecnico leido = leer(t.getIdUsuSistema());
		assertEquals(Arrays.asList("CUIT", "27-30555666-9"), Arrays.asList(leido.getTipoDocumento(), leido.getnDocumento()));
	}

	@Test
	public void stepOneChecksItsFieldsAndRefusesAnExistingMail() throws Exception {
		TecnicoRegistracion1 paso1 = Robolectric.buildActivity(TecnicoRegistracion1.class).setup().get();
		fillStepOne(paso1, "x@mail.example");
		((CheckBox) paso1.findViewById(R.id.cbx_terminos)).setChecked(false);
		paso1.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_termino), dialogMessage());

		((CheckBox) paso1.findViewById(R.id.cbx_terminos)).setChecked(true);
		// A mail without an at sign, a mobile with letters and a short password that differs from
		// the confirmation "clave1" each get an error on their own field. A mismatch is reported
		// before the length rule.
		type(paso1, R.id.edt_correo, "sin-arroba");
		type(paso1, R.id.edt_cel, "tel?");
		type(paso1, R.id.edt_contrasenia, "abc");
		paso1.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_campo), error(paso1, R.id.edt_correo));
		assertEquals(app.getString(R.string.error_campo), error(paso1, R.id.edt_cel));
		assertEquals(app.getString(R.string.error_contraseniadistintas), error(paso1, R.id.edt_contrasenia));
		type(paso1, R.id.edt_confirmacontr, "abc");
		paso1.findViewById(R.id.btn_guardar).performClick();
		// Once both fields read "abc", the error left is the password rule itself.
		assertEquals(app.getString(R.string.error_contrasenia), error(paso1, R.id.edt_contrasenia));

		// This mail differs only in case from an existing account and is refused, so no next
		// screen is started.
		fillStepOne(paso1, "Maria.Gomez@mail.example");
		paso1.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_usu_result_usuarioexistente), dialogMessage());
		assertEquals(null, shadowOf(paso1).getNextStartedActivity());
	}

	/**
	 * Returns the field's error text as a String, or null when none is set.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/** The device's geocoder: one fixed place for any address. */
	@Implements(Geocoder.class)
	public static class Geocodificador {
		static String pedido;

		@Implementation
		protected List<Address> getFromLocationName(String nombre, int max) {
			pedido = nombre;
			Address a = new Address(Locale.getDefault());
			a.setLatitude(-32.0);
			a.setLongitude(-65.0);
			return Arrays.asList(a);
		}
	}

	/**
	 * Covers three cases: a screen whose province list failed to load, an editing account with a
	 * stored position, and an account with no position that is geocoded from the typed address.
	 */
	@Test
	@Config(shadows = Geocodificador.class)
	public void stepFourKeepsAStoredPositionGeocodesWithoutOneAndClosesWhenEditing() throws Exception {
		Tecnico t = cuenta("4", 3);
		t.setLatitud(-31.42);
		t.setLongitud(-64.18);
		t.setIdLocalidad("1");
		t.setLocalidad("Córdoba");
		local(t);
		TecnicoRegistracion4 sinProvincias = sinRed(() -> {
			TecnicoRegistracion4 a = Robolectric.buildActivity(TecnicoRegistracion4.class).setup().get();
			// The screen is built while requests fail, and the wait ends once the server host
			// shows up among the attempted requests.
			waitFor(() -> intentos.contains("www.app-host.example"));
			return a;
		});
		// Without a province list, the search button starts nothing.
		assertNull(click(sinProvincias, R.id.imgSearchLoc)); // no province list: no search
		// Saving while the network is down shows a message beginning with ERROR.
		assertTrue(sinRed(() -> {
			sinProvincias.findViewById(R.id.btn_guardar).performClick();
			return dialogMessage();
		}).startsWith("ERROR"));

		TecnicoRegistracion4 paso4 = Robolectric.buildActivity(TecnicoRegistracion4.class).setup().get();
		// A stored position is shown as "lat, lng" and is kept on save without geocoding, so
		// -31.42 is still stored afterwards.
		assertEquals("-31.42, -64.18", text(paso4, R.id.txv_gps));
		paso4.findViewById(R.id.btn_guardar).performClick();
		waitFor(paso4::isFinishing); // Paso 4: editing from the profile just closes
		assertEquals(-31.42, leer(t.getIdUsuSistema()).getLatitud(), 1e-6);

		// This account has no position and is at step 2. Saving geocodes the address, so the
		// latitude becomes the shadow's -32.0 and step 5 opens.
		Tecnico sin = cuenta("2", 0);
		sin.setIdLocalidad("1");
		sin.setLocalidad("Córdoba");
		local(sin);
		paso4 = Robolectric.buildActivity(TecnicoRegistracion4.class).setup().get();
		Spinner prov = (Spinner) paso4.findViewById(R.id.sp_prov);
		waitFor(() -> prov.getAdapter() != null);
		type(paso4, R.id.edt_direccion, "Colon");
		paso4.findViewById(R.id.btn_guardar).performClick();
		assertEquals(TecnicoRegistracion5.class.getName(), next(paso4).getComponent().getClassName());
		assertEquals(-32.0, leer(sin.getIdUsuSistema()).getLatitud(), 1e-6);
		// The request joins the number (0, since none was typed), the street, the locality, the
		// province and the country. The province is the first in the list because the spinner was
		// not touched.
		assertEquals("0 Colon st, Córdoba, Buenos Aires AR", Geocodificador.pedido); // first province: none stored
	}

	/**
	 * Step 5 must refuse to save with no lists loaded, with no main trade, or with more extra
	 * trades than the plan allows.
	 */
	@Test
	public void stepFiveRefusesAMissingTradeAndMoreExtraTradesThanThePlanAllows() throws Exception {
		local(cuenta("3", 0));
		TecnicoRegistracion5 sinListas = sinRed(() -> {
			TecnicoRegistracion5 a = Robolectric.buildActivity(TecnicoRegistracion5.class).setup().get();
			// Both lists, plans and trades, are requested, so the test waits for two attempts.
			waitFor(() -> Collections.frequency(intentos, "www.app-host.example") >= 2);
			return a;
		});
		sinListas.findViewById(R.id.txv_btn).performClick(); // neither the plans nor the trades loaded: nothing to save
		// With nothing loaded, not even a dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		TecnicoRegistracion5 paso5 = Robolectric.buildActivity(TecnicoRegistracion5.class).setup().get();
		Spinner plan = (Spinner) paso5.findViewById(R.id.sp_tipoplan), rubro = (Spinner) paso5.findViewById(R.id.sp_tipotarea);
		waitFor(() -> plan.getAdapter() != null && rubro.getAdapter() != null);
		// Position 0 is the no-trade entry. The main trade 7 stored on the account does not count
		// as a choice.
		rubro.setSelection(0); // the stored main trade is 7
		paso5.findViewById(R.id.txv_btn).performClick();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog(); // no trade chosen: not saved, nothing asked
		assertTrue(asked == null || !app.getString(R.string.msj_seguros).equals(shadowOf(asked).getMessage()));

		// Trade 7 is chosen and two extra boxes are ticked. Switching to Bronce, which allows 1,
		// makes the third tick fail with a message, and the save then fails with error_catrubros.
		rubro.setSelection(7);
		waitFor(() -> true);
		checkExtra(paso5, 1);
		checkExtra(paso5, 2);
		plan.setSelection(2); // Bronce: 1 extra trade
		waitFor(() -> true);
		checkExtra(paso5, 3);
		assertEquals("El plan seleccionado no se permite agregar mas rubros.", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		paso5.findViewById(R.id.txv_btn).performClick();
		assertEquals(app.getString(R.string.error_catrubros), dialogMessage());

		ShadowDialog.getLatestDialog().dismiss();
		// The private field cantRubros is set to 0 by reflection, to act as a plan without extra
		// trades. After the main trade changes, the container holds one box per listed trade and
		// box 1, ticked earlier, is clear.
		ReflectionHelpers.setField(paso5, "cantRubros", 0); // a plan without extra trades
		paso5.findViewById(R.id.txv_btn).performClick();
		rubro.setSelection(2); // its listener reads the extra trades' boxes
		ViewGroup extras = (ViewGroup) paso5.findViewById(R.id.llotrosrubros);
		assertEquals(rubro.getAdapter().getCount(), extras.getChildCount());
		assertFalse(((CheckBox) extras.getChildAt(1)).isChecked());
	}
}

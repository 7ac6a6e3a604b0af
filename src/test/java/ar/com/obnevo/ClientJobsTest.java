/*
 * Walks the client's paths through the app's real screens against the backend BackendListener
 * starts: logging in, signing up with Facebook, the password reminder, registration, rating a
 * technician, editing the profile, viewing a photo, logging out and a terms page. Screens are
 * opened from the intents earlier screens start, so open checks each intent's target class before
 * building it, and click clears then polls for the next started intent because replies arrive on
 * OkHttp threads. Server state is read back over HTTP with cuenta, and private LoginAcivity
 * methods are reached by reflection to feed them Facebook data or server result codes directly.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.AdministracionUsuario;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.xml.XMLComentarios;
import ar.com.obnevo.xml.XMLUsuario;

/** The client jobs B.5-B.10, log out and D.34, from Main through the real screens against the backend stand-in. */
public class ClientJobsTest extends AppTestBase {

	/**
	 * Fails when the intent targets another class, so a wrong navigation shows up at the step that
	 * caused it rather than inside the built activity.
	 */
	private static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}



	/**
	 * Gives null when the field has no error, so assertions can compare with null as well as with
	 * resource strings.
	 */
	private static String error(Activity a, int id) {
		CharSequence e = ((TextView) a.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/** Clicks a view and gives the screen it starts (started intents are kept app-wide). */
	private static Intent click(Activity a, int id) throws Exception {
		// Started intents are recorded app-wide, so without clearing, an intent left by an earlier
		// screen would be taken for the one this click starts.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(id).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Logs in as a client on a new login screen and gives the screen it opens. */
	private Intent entrar(String mail, String clave) throws Exception {
		// The LOGIN_USER extra opens the client login, the same extra miCuenta's intent carries
		// when no one is logged in.
		LoginAcivity login = open(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER"));
		type(login, R.id.edt_correo, mail);
		type(login, R.id.edt_contrasenia, clave);
		return click(login, R.id.btn_iniciarsession);
	}

	private Intent miCuenta() throws Exception {
		// A fresh Main each call; with no stored user the account button starts the login screen,
		// and after cliente() it starts the profile, as the tests below assert.
		return click(Robolectric.buildActivity(Main.class).setup().get(), R.id.btn_micuenta);
	}


	private static String cuenta(String numero) throws Exception {
		// Gives the account's raw XML; tests search it for tags such as <Mail>, <Foto> or
		// <Nombre>.
		return get("https://www.tallerapp.example/Controladores/Cuentas/LeerPorNumero.ashx?Numero=" + numero);
	}

	/** A new client account on the stand-in, stored on the device as a login leaves it. */
	private Usuario cliente() throws Exception {
		Usuario u = new Usuario();
		u.setNombre("Ana");
		u.setApellido("Lopez");
		u.setUsuario("ana" + System.nanoTime() + "@mail.example");
		u.setContasenia("clave1");
		// The account is created on the server first to learn its id; the same Usuario is then
		// stored locally with permiso "0" and the client type, so the profile screens see a
		// logged-in client without passing through login.
		String url = AdministracionUsuario.armarCrearDatos(ConfigFileManager.getContext(), u, "app");
		u.setIdUsuSistema(((Usuario) new XMLUsuario().parse(post(url, null))).getIdUsuSistema());
		u.setPermiso("0");
		u.setTipo(Usuario.TIPO_CUENTA_CLIENTE);
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		return u;
	}

	/**
	 * Fills every field with values that pass the checks, terms box included; only name and mail
	 * vary, so each caller can register a new account.
	 */
	private static void registrar(UsuarioRegistracion reg, String nombre, String mail) {
		((CheckBox) reg.findViewById(R.id.cbx_terminos)).setChecked(true);
		type(reg, R.id.edt_nombre, nombre);
		type(reg, R.id.edt_apellido, "Ruiz");
		type(reg, R.id.edt_correo, mail);
		type(reg, R.id.edt_cel, "+543510000000");
		type(reg, R.id.edt_contrasenia, "clave1");
		type(reg, R.id.edt_confirmacontr, "clave1");
	}

	@Test
	public void logInAsClient() throws Exception {
		LoginAcivity login = open(LoginAcivity.class, miCuenta());
		// Submitting empty fields sets an error on each field and shows no dialog.
		login.findViewById(R.id.btn_iniciarsession).performClick();
		assertEquals("El campo no cumple con el formato de email.", error(login, R.id.edt_correo));
		assertEquals(app.getString(R.string.error_camponull), error(login, R.id.edt_contrasenia));
		// A mail with a unique suffix matches no account, which gives the user-incorrect dialog.
		type(login, R.id.edt_correo, "nadie" + System.nanoTime() + "@mail.example");
		type(login, R.id.edt_contrasenia, "clave1");
		login.findViewById(R.id.btn_iniciarsession).performClick();
		assertEquals(app.getString(R.string.error_usu_result_usuarioincorrecto), dialogMessage());

		// TecnicoAcivity's "comentar" sends a client who is not logged in here, and on to the rating
		LoginAcivity paraPuntuar = open(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER")
				.putExtra("INTENT_NEXT_PUNTUAR", "1").putExtra("COMENTARIO_TECNICO_NOM", "Maria").putExtra("COMENTARIO_TECNICO_ID", "102"));
		type(paraPuntuar, R.id.edt_correo, "cliente@mail.example");
		type(paraPuntuar, R.id.edt_contrasenia, "cliente123");
		// With INTENT_NEXT_PUNTUAR set, a good login starts ComentarioActivity rather than the
		// profile and passes the technician id on.
		Intent next = click(paraPuntuar, R.id.btn_iniciarsession);
		assertEquals(ComentarioActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("102", next.getStringExtra("COMENTARIO_TECNICO_ID"));
		assertEquals("100", SessionManager.getUser().getIdUsuSistema());
	}

	@Test
	public void loginResultCodesShowTheirDialogs() throws Exception {
		LoginAcivity login = open(LoginAcivity.class, miCuenta());
		// onGuardarDB is the private handler of a login reply; calling it directly lets each
		// permiso code be tried without an account in that state.
		Method onGuardarDB = LoginAcivity.class.getDeclaredMethod("onGuardarDB", String.class, Usuario.class, Tecnico.class);
		onGuardarDB.setAccessible(true);
		int[] textos = { R.string.error_usu_result_usuarioincorrecto, R.string.error_usu_result_passincorrecta, R.string.error_usu_result_dadodebaja,
				R.string.error_usu_result_pendienteactivar, R.string.error_usu_result_sinpermisos, R.string.error_usu_result_ninguno };
		// Code n shows textos[n - 1]; each dialog is dismissed so dialogMessage waits for the next
		// one instead of returning the previous, still showing one.
		for (int code = 1; code <= 6; code++) {
			Usuario reply = new Usuario();
			reply.setTipo(Usuario.TIPO_CUENTA_CLIENTE);
			reply.setPermiso("" + code);
			onGuardarDB.invoke(login, null, reply, null);
			assertEquals(app.getString(textos[code - 1]), dialogMessage());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// None of the six codes closes the login screen.
		assertFalse(login.isFinishing());
	}

	@Test
	public void signUpWithFacebook() throws Exception {
		LoginAcivity login = open(LoginAcivity.class, miCuenta());
		// The button only starts the SDK's own activity, whose result is never produced here, so
		// the profile data is handed to getFacebookData directly below.
		login.findViewById(R.id.login_button).performClick();
		assertEquals("com.facebook.FacebookActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		long n = System.nanoTime();
		String mail = "fb+" + n + "@mail.example";
		// The same nanoTime value makes both the Facebook id and the mail unique to this run.
		JSONObject me = new JSONObject().put("id", "" + n).put("first_name", "Lucia").put("last_name", "Sosa").put("email", mail);
		Method getFacebookData = LoginAcivity.class.getDeclaredMethod("getFacebookData", JSONObject.class);
		getFacebookData.setAccessible(true);
		getFacebookData.invoke(login, me);
		// The test polls for a stored app user to know CreateUsuario has finished.
		login.new CreateUsuario().execute();
		waitFor(() -> ManagerUsuarios.getInstance().getUsuarioApp() != null);
		Usuario u = ManagerUsuarios.getInstance().getUsuarioApp();
		assertEquals("0", u.getPermiso());
		assertTrue(cuenta(u.getIdUsuSistema()).contains("<Nombre>Lucia</Nombre><Apellido>Sosa</Apellido>"));
		assertTrue(cuenta(u.getIdUsuSistema()).contains("<Mail>" + mail + "</Mail>"));

		// The code downloads https://graph.facebook.com/<id>/picture, out of reach here; the same
		// download of a picture the stand-in serves goes on to the upload.
		login.imageDownload(login, "https://www.stand.example/img/fb" + n + ".jpg");
		// The picture comes through Picasso, whose delivery needs the clock moved on; the screen
		// then finishes with RESULT_OK and FOTO_USER.
		waitForPicasso(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("FOTO_USER", shadowOf(login).getResultIntent().getStringExtra("FOTO"));
		// A <Foto> value starting with u<id>_ shows the downloaded picture was uploaded for this
		// account.
		assertTrue(cuenta(u.getIdUsuSistema()).contains("<Foto>u" + u.getIdUsuSistema() + "_"));

		// signed out, the same Facebook user signs in again to the same account
		UsuarioPerfil perfil = Robolectric.buildActivity(UsuarioPerfil.class).setup().get();
		RoboMenu menu = new RoboMenu(app);
		perfil.onCreateOptionsMenu(menu);
		// The profile menu's first item logs out, which clears the stored app user checked next.
		perfil.onOptionsItemSelected(menu.getItem(0));
		assertNull(ManagerUsuarios.getInstance().getUsuarioApp());
		LoginAcivity again = open(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER"));
		getFacebookData.invoke(again, me);
		again.new CreateUsuario().execute();
		waitFor(() -> ManagerUsuarios.getInstance().getUsuarioApp() != null);
		// Signing in again with the same Facebook data gives back the same account id, not a new
		// account.
		assertEquals(u.getIdUsuSistema(), ManagerUsuarios.getInstance().getUsuarioApp().getIdUsuSistema());
		assertEquals("0", ManagerUsuarios.getInstance().getUsuarioApp().getPermiso());

		// a Facebook account made with a phone number has no e-mail: the server's answer is shown
		LoginAcivity sinMail = open(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER"));
		// This data has an id and first name only, no email or last name, and the reply leads to
		// the none-matched dialog.
		getFacebookData.invoke(sinMail, new JSONObject().put("id", "" + System.nanoTime()).put("first_name", "Lucia"));
		sinMail.new CreateUsuario().execute();
		assertEquals(app.getString(R.string.error_usu_result_ninguno), dialogMessage());
	}

	@Test
	public void passwordReminder() throws Exception {
		// The recover link on the login screen starts the reminder screen.
		LoginRecuperarContrasenia rec = open(LoginRecuperarContrasenia.class, click(open(LoginAcivity.class, miCuenta()), R.id.txv_recuperarcontra));
		type(rec, R.id.edt_cuenta, "cliente@mail.example");
		rec.findViewById(R.id.btn_guardar).performClick();
		// A known mail gives the success message and an unknown one the error message, each
		// dismissed before the next request.
		assertEquals(app.getString(R.string.msj_recupercontrok), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		type(rec, R.id.edt_cuenta, "nadie" + System.nanoTime() + "@mail.example");
		rec.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.msj_errorrecuperarcontra), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();

		// the user leaves before the reply: no dialog is put on the closed screen
		rec.findViewById(R.id.btn_guardar).performClick();
		rec.finish();
		// The third request's reply is let in only after finish, so the check below sees whether a
		// dialog appeared on the closed screen.
		waitForCalls();
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void registerAsClient() throws Exception {
		UsuarioRegistracion reg = open(UsuarioRegistracion.class, click(open(LoginAcivity.class, miCuenta()), R.id.btn_registrar));
		WebComponente terminos = open(WebComponente.class, click(reg, R.id.txv_terminos));
		// The terms link opens WebComponente on the registration terms page.
		assertEquals("https://www.obnevo.com.ar/Registro/TerminosYCondiciones.aspx", shadowOf((WebView) terminos.findViewById(R.id.webview)).getLastLoadedUrl());

		String mail = "reg" + System.nanoTime() + "@mail.example";
		registrar(reg, "Pedro", mail);
		reg.findViewById(R.id.btn_guardar).performClick();
		// the loader stays up while the account is created
		assertTrue(loaderShowing());
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		TecnicoRegistracion2 ok = open(TecnicoRegistracion2.class, shadowOf(reg).getNextStartedActivity());
		// The success screen shows the success text followed by the registered mail.
		assertEquals(app.getString(R.string.msj_registracionexito) + " " + mail, text(ok, R.id.txv_nombre));
		// The new account is on the server under the session user's id and stored locally as a
		// client.
		assertTrue(cuenta(SessionManager.getUser().getIdUsuSistema()).contains("<Mail>" + mail + "</Mail>"));
		assertEquals(Usuario.TIPO_CUENTA_CLIENTE, ManagerUsuarios.getInstance().getUsuarioApp().getTipo());

		// the new client logs in with the password given
		assertEquals(UsuarioPerfil.class.getName(), entrar(mail, "clave1").getComponent().getClassName());
	}

	@Test
	public void registrationChecks() throws Exception {
		// With the terms box unchecked, the terms dialog comes before any field check.
		UsuarioRegistracion reg = open(UsuarioRegistracion.class, new Intent(app, UsuarioRegistracion.class));
		reg.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_termino), dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		((CheckBox) reg.findViewById(R.id.cbx_terminos)).setChecked(true);
		// A password with an empty confirmation: every empty field gets the empty-field error, and
		// so does the password field.
		type(reg, R.id.edt_contrasenia, "abc");
		reg.findViewById(R.id.btn_guardar).performClick();
		for (int id : new int[] { R.id.edt_nombre, R.id.edt_apellido, R.id.edt_correo, R.id.edt_cel, R.id.edt_confirmacontr })
			assertEquals(app.getString(R.string.error_camponull), error(reg, id));
		assertEquals(app.getString(R.string.error_camponull), error(reg, R.id.edt_contrasenia)); // the mismatch, set last
		// Once the two match, "abc" still fails, now with the password error text.
		type(reg, R.id.edt_confirmacontr, "abc");
		reg.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_contrasenia), error(reg, R.id.edt_contrasenia));

		// The seeded client's mail is taken, so registration shows the existing-user dialog and
		// starts no screen.
		registrar(reg, "Ana", "cliente@mail.example");
		reg.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_usu_result_usuarioexistente), dialogMessage());
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void registeringToRateSendsTheRatingAsTheNewClient() throws Exception {
		LoginAcivity login = open(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER")
				.putExtra("INTENT_NEXT_PUNTUAR", "1").putExtra("COMENTARIO_TECNICO_NOM", "Maria").putExtra("COMENTARIO_TECNICO_ID", "102"));
		// Registering from a login opened to rate carries the rating extras on, so saving leads
		// straight to ComentarioActivity as the new client.
		UsuarioRegistracion reg = open(UsuarioRegistracion.class, click(login, R.id.btn_registrar));
		registrar(reg, "Rita", "rita" + System.nanoTime() + "@mail.example");
		ComentarioActivity rate = open(ComentarioActivity.class, click(reg, R.id.btn_guardar));
		String comentario = "Muy bien " + System.nanoTime();
		((RatingBar) rate.findViewById(R.id.ratingtecnicos)).setRating(4);
		type(rate, R.id.edt_comentario, comentario);
		rate.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.msgcomentario), dialogMessage());

		// The server's rating list for technician 102 is read back to find which client sent this
		// run's comment.
		@SuppressWarnings("unchecked")
		List<Presupuesto> puntajes = (List<Presupuesto>) new XMLComentarios().parse(new OkHttpClient().newCall(new Request.Builder()
				.url("https://www.servicio.example/Controladores/Presupuestos/Puntajes.ashx?Tecnico=102").build()).execute().body().byteStream());
		String cliente = null;
		for (Presupuesto p : puntajes)
			if (comentario.equals(p.getComentarioPuntaje()))
				cliente = p.getClieNombre();
		// The client's name is shown as name and surname joined with a space.
		assertEquals("Rita Ruiz", cliente);
	}

	@Test
	public void editTheProfileWithLocalityAndPhoto() throws Exception {
		Usuario u = cliente();
		UsuarioPerfil perfil = open(UsuarioPerfil.class, miCuenta());
		Spinner prov = (Spinner) perfil.findViewById(R.id.sp_prov);
		// The name and the province list both arrive from the server, so both are waited for
		// before a province is chosen.
		waitFor(() -> text(perfil, R.id.edt_nombre).equals("Ana") && prov.getAdapter() != null);

		// Selects the AR-X province by code; the search screen below receives it as its provincia
		// extra.
		for (int p = 0; p < prov.getCount(); p++)
			if ("AR-X".equals(((Provincia) prov.getItemAtPosition(p)).getCodigo()))
				prov.setSelection(p);
		SearchLocationActivity loc = open(SearchLocationActivity.class, click(perfil, R.id.imgSearchLoc));
		assertEquals("AR-X", loc.getIntent().getStringExtra("provincia"));
		type(loc, R.id.cityEdtText, "carlos");
		loc.findViewById(R.id.imgSearch).performClick();
		ListView list = (ListView) loc.findViewById(R.id.cityList);
		// Waits for at least two rows so position 1 exists; its city is the one picked and
		// confirmed.
		waitFor(() -> list.getAdapter().getCount() > 1);
		String localidad = ((City) list.getAdapter().getItem(1)).getName();
		list.performItemClick(null, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not hand one activity's result to another, so the search screen's
		// result is delivered to the profile by hand.
		shadowOf(perfil).receiveResult(loc.getIntent(), shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
		assertEquals(localidad, text(perfil, R.id.edt_localidad));

		ImageView img = (ImageView) perfil.findViewById(R.id.img_tecnico);
		Drawable antes = img.getDrawable();
		FotoPerfil foto = open(FotoPerfil.class, click(perfil, R.id.img_tecnico));
		// Opened from the profile, the photo screen is in edit mode.
		assertEquals("FOTO_EDIT", foto.getIntent().getStringExtra("FOTO_INTENT"));
		Intent galeria = click(foto, R.id.btn_galeria);
		File jpg = new File(app.getCacheDir(), "elegida.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// A real 120x90 JPEG is written to the cache and returned as the gallery's pick,
			// giving the screen a file it can read and upload.
			Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(foto).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		waitFor(foto::isFinishing);
		// The photo screen's result is handed to the profile, which loads the new picture through
		// Picasso.
		shadowOf(perfil).receiveResult(foto.getIntent(), shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
		waitForPicasso(() -> img.getDrawable() != antes);
		assertTrue(cuenta(u.getIdUsuSistema()).contains("<Foto>u" + u.getIdUsuSistema() + "_"));

		type(perfil, R.id.edt_nombre, "Ana Maria");
		type(perfil, R.id.edt_cel, "3517777777");
		// Ticking the box enables the password change, saved together with the new name and phone.
		perfil.findViewById(R.id.ckb_contrasenia).performClick();
		type(perfil, R.id.edt_contrasenia, "nueva1");
		type(perfil, R.id.edt_confirmacontr, "nueva1");
		perfil.findViewById(R.id.btn_guardar).performClick();
		waitFor(perfil::isFinishing);
		// The new password logs in, showing the change reached the server.
		assertEquals(UsuarioPerfil.class.getName(), entrar(u.getUsuario(), "nueva1").getComponent().getClassName());

		// A fresh profile read back from the server keeps the name, phone, locality and province
		// set above.
		UsuarioPerfil leido = open(UsuarioPerfil.class, miCuenta());
		waitFor(() -> text(leido, R.id.edt_nombre).equals("Ana Maria"));
		assertEquals("3517777777", text(leido, R.id.edt_cel));
		assertEquals(localidad, text(leido, R.id.edt_localidad));
		assertEquals("AR-X", ((Provincia) ((Spinner) leido.findViewById(R.id.sp_prov)).getSelectedItem()).getCodigo());
	}

	@Test
	public void profileChecks() throws Exception {
		cliente();
		UsuarioPerfil perfil = open(UsuarioPerfil.class, miCuenta());
		waitFor(() -> text(perfil, R.id.edt_nombre).equals("Ana"));
		// An empty name and a password with no confirmation each get the empty-field error, and
		// the screen stays open.
		type(perfil, R.id.edt_nombre, "");
		perfil.findViewById(R.id.ckb_contrasenia).performClick();
		type(perfil, R.id.edt_contrasenia, "abcd");
		perfil.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_camponull), error(perfil, R.id.edt_nombre));
		assertEquals(app.getString(R.string.error_camponull), error(perfil, R.id.edt_confirmacontr));
		assertEquals(app.getString(R.string.error_camponull), error(perfil, R.id.edt_contrasenia)); // the mismatch
		assertFalse(perfil.isFinishing());

		// offline no provinces are loaded: the locality search does nothing
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UsuarioPerfil offline = open(UsuarioPerfil.class, miCuenta());
		offline.findViewById(R.id.imgSearchLoc).performClick();
		assertNull(shadowOf(offline).getNextStartedActivity());
	}

	@Test
	public void aPhotoIsShownFullSize() throws Exception {
		// FOTO_CONSULTA opens the photo screen for viewing only, so the gallery button is hidden.
		FotoPerfil foto = open(FotoPerfil.class, new Intent(app, FotoPerfil.class).putExtra("LOGIN", "LOGIN_TECNICO")
				.putExtra("FOTO_INTENT", "FOTO_CONSULTA").putExtra("FOTO_PATH", "www.stand.example/oficios.example/fotos/t101.jpg"));
		ImageView img = (ImageView) foto.findViewById(R.id.img_foto);
		Drawable antes = img.getDrawable();
		assertEquals(View.GONE, foto.findViewById(R.id.btn_galeria).getVisibility());
		// The picture at FOTO_PATH is loaded through Picasso, so the clock is moved on until the
		// drawable changes.
		waitForPicasso(() -> img.getDrawable() != antes);
	}

	@Test
	public void aRatingNeedsStarsAndAComment() throws Exception {
		ComentarioActivity rate = open(ComentarioActivity.class, new Intent(app, ComentarioActivity.class)
				.putExtra("INTENT_NEXT_PUNTUAR", "1").putExtra("COMENTARIO_TECNICO_NOM", "Maria").putExtra("COMENTARIO_TECNICO_ID", "102"));
		// With neither stars nor comment, both the rating label and the comment field get the
		// empty-field error.
		rate.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.error_camponull), error(rate, R.id.nombre));
		assertEquals(app.getString(R.string.error_camponull), error(rate, R.id.edt_comentario));
		((TextView) rate.findViewById(R.id.nombre)).setError(null);
		((RatingBar) rate.findViewById(R.id.ratingtecnicos)).setRating(4);
		// With stars set and the comment still empty, the label keeps no error and no dialog is
		// shown.
		rate.findViewById(R.id.btn_guardar).performClick();
		assertNull(error(rate, R.id.nombre));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void logOut() throws Exception {
		cliente();
		UsuarioPerfil perfil = open(UsuarioPerfil.class, miCuenta());
		RoboMenu menu = new RoboMenu(app);
		perfil.onCreateOptionsMenu(menu);
		// The profile menu has one item, the log-out entry.
		assertEquals(1, menu.size());
		MenuItem item = menu.getItem(0);
		assertEquals(app.getString(R.string.cerrar_sesion), item.getTitle().toString());
		perfil.onOptionsItemSelected(item);
		// Logging out finishes the profile and clears the session user, and Account then opens the
		// client login again.
		assertTrue(perfil.isFinishing());
		assertNull(SessionManager.getUser());
		assertEquals("LOGIN_USER", open(LoginAcivity.class, miCuenta()).getIntent().getStringExtra("LOGIN"));
	}

	@Test
	public void contestTermsPage() {
		// The "sorteo" value opens the contest terms page.
		WebComponente web = open(WebComponente.class, new Intent(app, WebComponente.class).putExtra("url", "sorteo"));
		assertEquals("https://www.obnevo.com.ar/concursos/concursoterminosycondiciones.aspx", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}

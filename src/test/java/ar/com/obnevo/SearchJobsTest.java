/*
 * Exercises the search for professionals. It runs from Main to BuscarPor, then through either the
 * map search in MapsActivity or the filter form in FiltrosDireccion, and ends in TecnicosList and
 * a profile in TecnicoAcivity. Real activities run under Robolectric, with location, connectivity
 * and permission shadows choosing each branch, and waitFor or waitForPicasso blocks until
 * asynchronous replies arrive. Some tests hold or drop AsyncTask work through
 * ShadowPausedAsyncTask's executor to reach the states between a request and its reply. The before
 * and after hooks set and clear the real spinner property around each test.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ar.com.obnevo.adapter.TecnicoAdapter;
import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;

/** B.11-B.13 and D.33: searching professionals from Main's "Buscar profesionales" entry. */
public class SearchJobsTest extends AppTestBase {

	/**
	 * These are the marker positions the map search expects for two seeded professionals. LatLng
	 * equality compares the doubles exactly, so the reply's coordinates must match digit for
	 * digit.
	 */
	private static final LatLng JUAN = new LatLng(-31.4201, -64.1888), MARIA = new LatLng(-31.4135, -64.2010);

	/** Robolectric's Spinner.setSelection would call the listener once more than Android does. */
	@Before
	public void realSpinnerSelection() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void fakeSpinnerSelection() {
		// Clearing the property restores Robolectric's default for the test classes that run
		// afterwards in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Grants the permission and switches location on or off; returns the device's location manager. */
	private ShadowLocationManager location(boolean on) {
		// The permission is granted in both modes, so with on false only the disabled providers
		// decide the outcome. The network provider is always off, which leaves GPS as the only
		// source.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		return lm;
	}

	/**
	 * Builds a GPS fix at the given coordinates, stamped with the current time rather than zero.
	 */
	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Main's "Buscar profesionales" entry. */
	private BuscarPor buscarPor() {
		// BuscarPor is built from the intent Main actually started, so the test fails if the
		// button stops starting it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.btn_buscar).performClick();
		return Robolectric.buildActivity(BuscarPor.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Returns the intent the click started, or null if it started none. Each call removes that
	 * intent from the shadow's queue.
	 */
	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * getMapAsync hands over the map through a callback, so the list collects it and waitFor
	 * blocks until it arrives.
	 */
	private static GoogleMap map(MapsActivity a) throws Exception {
		final List<GoogleMap> m = new ArrayList<>();
		((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m.add(g));
		waitFor(() -> !m.isEmpty());
		return m.get(0);
	}

	/**
	 * Copies the current marker positions. The callers' contains and indexOf calls rely on
	 * LatLng's value equality.
	 */
	private static List<LatLng> positions(GoogleMap map) {
		List<LatLng> l = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			l.add(m.getPosition());
		}
		return l;
	}

	private static Object item(Spinner sp, int pos) {
		return sp.getAdapter().getItem(pos);
	}

	@Test
	public void nearMeOnTheMapThenTheList() throws Exception {
		// A fix near both seeded professionals, with GPS on, makes the location row open the map
		// in filter mode.
		location(true).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-31.41, -64.18));
		Intent i = click(buscarPor(), R.id.ll_ubicacion);
		assertEquals("MAPS_FILTRO", i.getStringExtra("MAPS"));
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, i).setup().get();
		GoogleMap map = map(maps);
		Spinner trades = (Spinner) maps.findViewById(R.id.sp_tipotarea);
		// the trades fill the spinner; its first selection (all trades) shows everyone around the fix
		waitFor(() -> positions(map).contains(JUAN) && positions(map).contains(MARIA));
		// Position 7 must be Plomería, because that is the trade selected next and expected in the
		// filter as "7".
		assertEquals("Plomería", item(trades, 7).toString());

		// while the next search runs, a tap on a marker still on the map opens nothing
		List<Runnable> held = new ArrayList<>();
		// Queuing AsyncTask runnables catches the trade-7 search before it runs. The override is
		// lifted at once so that the held runnable and later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		trades.setSelection(7);
		waitFor(() -> !held.isEmpty());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The held search runs on the test thread. The marker click below comes before the test
		// lets its reply reach the map, and in that window no activity may start.
		held.get(0).run();
		map.clickInfoWindow(map.getMarkers().get(positions(map).indexOf(JUAN)));
		assertNull(shadowOf(maps).getNextStartedActivity());
		// Once the reply is applied only JUAN remains. A click on him now opens TecnicoAcivity
		// with id 101.
		waitFor(() -> !positions(map).contains(MARIA));
		assertTrue(positions(map).contains(JUAN));
		map.clickInfoWindow(map.getMarkers().get(positions(map).indexOf(JUAN)));
		Intent perfil = shadowOf(maps).getNextStartedActivity();
		assertEquals(TecnicoAcivity.class.getName(), perfil.getComponent().getClassName());
		assertEquals("101", perfil.getStringExtra("id"));

		// The hand-off to the list carries the selected trade and the fix as strings, with
		// province "0".
		Intent list = click(maps, R.id.btn_next);
		assertEquals(TecnicosList.class.getName(), list.getComponent().getClassName());
		DatosFiltroTecnico f = (DatosFiltroTecnico) list.getSerializableExtra("BUSCADOR_DATOSFILTRO");
		assertEquals("7", f.getIdtipotarea());
		assertEquals("-31.41", f.getLatitud());
		assertEquals("-64.18", f.getLongitud());
		assertEquals("0", f.getIdprovincia());
		TecnicosList tl = Robolectric.buildActivity(TecnicosList.class, list).setup().get();
		GridView grid = (GridView) tl.findViewById(R.id.list_tecnicos);
		// The grid's adapter gains rows only when the reply arrives, so the first row is built
		// after waiting.
		waitFor(() -> grid.getAdapter().getCount() > 0);
		assertEquals("Juan", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.lbl_nombre)).getText().toString());
	}

	@Test
	public void theMapSaysWhenLocationIsOffPermissionDeniedOrNobodyIsNear() throws Exception {
		// With GPS off, the location row starts nothing and shows the enable-GPS dialog. That
		// dialog's positive button opens the system location settings.
		location(false);
		BuscarPor buscar = buscarPor();
		assertNull(click(buscar, R.id.ll_ubicacion));
		assertEquals(app.getString(R.string.msghabilitargps), dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the button click posted before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(buscar).getNextStartedActivity().getAction());

		// Ushuaia: nobody within reach
		location(true).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(-54.80, -68.30));
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, click(buscar, R.id.ll_ubicacion)).setup().get();
		assertEquals(app.getString(R.string.msg_sintecnicos), dialogMessage());
		assertTrue(map(maps).getMarkers().isEmpty());

		// Profile mode is opened with the permission denied, and the denial is fed to
		// onRequestPermissionsResult, which must answer with the explanation dialog.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		maps = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("MAPS", "MAPS_PERFIL")).setup().get();
		maps.onRequestPermissionsResult(14215, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(dialogMessage().startsWith("Si no autoriza"));
	}

	@Test
	public void offlineBuscarPorShowsTheBannerAndStays() {
		// A null active network makes BuscarPor show the connection banner, and neither search row
		// starts anything.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		BuscarPor buscar = buscarPor();
		assertEquals(View.VISIBLE, buscar.findViewById(R.id.include_conexion).getVisibility());
		assertNull(click(buscar, R.id.ll_ubicacion));
		assertNull(click(buscar, R.id.ll_direccion));
	}

	@Test
	public void byNameTradeProvinceAndLocality() throws Exception {
		Intent i = click(buscarPor(), R.id.ll_direccion);
		FiltrosDireccion filtros = Robolectric.buildActivity(FiltrosDireccion.class, i).setup().get();
		Spinner trades = (Spinner) filtros.findViewById(R.id.sp_tipotarea);
		Spinner provs = (Spinner) filtros.findViewById(R.id.sp_prov);
		Spinner locs = (Spinner) filtros.findViewById(R.id.sp_ciudad);
		// Provinces and localities load asynchronously. The wait ends once both spinners have
		// adapters and localities hold more than one row.
		waitFor(() -> provs.getAdapter() != null && locs.getAdapter() != null && locs.getAdapter().getCount() > 1);
		assertEquals("Plomería", item(trades, 7).toString());
		assertEquals("Córdoba", item(provs, 5).toString());
		// Choosing province 5 starts a new locality load, so the test waits for Córdoba at
		// position 1 before selecting it.
		provs.setSelection(5);
		waitFor(() -> locs.getAdapter().getCount() > 1 && "Córdoba".equals(item(locs, 1).toString()));
		trades.setSelection(7);
		locs.setSelection(1);
		((EditText) filtros.findViewById(R.id.edt_comercio)).setText("Juan");
		Intent list = click(filtros, R.id.btn_continuar);
		DatosFiltroTecnico f = (DatosFiltroTecnico) list.getSerializableExtra("BUSCADOR_DATOSFILTRO");
		// The filter holds the typed name, trade position 7, the province's code AR-X and locality
		// position 1. They are joined here so one assertion compares them all.
		assertEquals("Juan|7|AR-X|1", f.getNombre() + "|" + f.getIdtipotarea() + "|" + f.getIdprovincia() + "|" + f.getIdlocalidad());

		TecnicosList tl = Robolectric.buildActivity(TecnicosList.class, list).setup().get();
		GridView grid = (GridView) tl.findViewById(R.id.list_tecnicos);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// getView with a null convert view builds a fresh row straight from the adapter, whatever
		// the grid has laid out.
		View row = grid.getAdapter().getView(0, null, grid);
		assertEquals("Juan", ((TextView) row.findViewById(R.id.lbl_nombre)).getText().toString());
		assertEquals("Plomería", ((TextView) row.findViewById(R.id.lbl_tipotarea)).getText().toString());
		assertEquals("+5493515550101", ((TextView) row.findViewById(R.id.lbl_tel)).getText().toString());
		assertEquals("Mat. MP-1234", ((TextView) row.findViewById(R.id.lbl_matricula)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.icon_descuento).getVisibility());
		assertEquals(R.drawable.seguro, shadowOf(((ImageView) row.findViewById(R.id.icon_seguro)).getDrawable()).getCreatedFromResId());
		assertTrue(((RatingBar) row.findViewById(R.id.ratingtecnicos)).getRating() > 0);
		// Clicking the row opens the profile with id 101 and a discount count of 1 taken from the
		// listed professional.
		grid.performItemClick(row, 0, grid.getAdapter().getItemId(0));
		Intent perfil = shadowOf(tl).getNextStartedActivity();
		assertEquals(TecnicoAcivity.class.getName(), perfil.getComponent().getClassName());
		assertEquals("101", perfil.getStringExtra("id"));
		assertEquals(1, perfil.getIntExtra("DESCUENTO_TECNICO_CANT", 0));

		// A name made unique with nanoTime matches nobody. The list then shows the
		// no-professionals text in its connection banner.
		f.setNombre("nadie" + System.nanoTime());
		tl = Robolectric.buildActivity(TecnicosList.class, new Intent(app, TecnicosList.class).putExtra("BUSCADOR_DATOSFILTRO", f)).setup().get();
		TextView msg = (TextView) tl.findViewById(R.id.tv_msj_conexion);
		waitFor(() -> app.getString(R.string.msg_sintecnicos).equals(msg.getText().toString()));
		assertEquals(View.VISIBLE, tl.findViewById(R.id.include_conexion).getVisibility());
	}

	@Test
	public void theButtonsBeforeTheirDataArrives() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(r -> { });   // no trades, provinces, localities or profile arrive
		location(true);
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("MAPS", "MAPS_FILTRO")).setup().get();
		// With no replies at all, the map's next button still hands over a filter whose trade,
		// latitude and longitude are all "0".
		DatosFiltroTecnico f = (DatosFiltroTecnico) click(maps, R.id.btn_next).getSerializableExtra("BUSCADOR_DATOSFILTRO");
		assertEquals("0|0|0", f.getIdtipotarea() + "|" + f.getLatitud() + "|" + f.getLongitud());

		FiltrosDireccion filtros = Robolectric.buildActivity(FiltrosDireccion.class).setup().get();
		// The locality button starts nothing while no provinces have loaded.
		assertNull(click(filtros, R.id.btn_localidad));
		((EditText) filtros.findViewById(R.id.edt_comercio)).setText("Juan");
		f = (DatosFiltroTecnico) click(filtros, R.id.btn_continuar).getSerializableExtra("BUSCADOR_DATOSFILTRO");
		assertEquals("Juan|0|0|0", f.getNombre() + "|" + f.getIdtipotarea() + "|" + f.getIdprovincia() + "|" + f.getIdlocalidad());

		// On the profile, the comment, photo and insurance buttons start nothing before the
		// profile reply arrives.
		TecnicoAcivity t = Robolectric.buildActivity(TecnicoAcivity.class, new Intent(app, TecnicoAcivity.class).putExtra("id", "101")).setup().get();
		assertNull(click(t, R.id.btn_comentar));
		assertNull(click(t, R.id.img_tecnico));
		assertNull(click(t, R.id.btn_mecubro));
	}

	@Test
	public void aProfessionalsPublicProfile() throws Exception {
		// The profile reads id 101 from the intent. A DESCUENTO_TECNICO_CANT of 1 must make the
		// discount row visible.
		Intent i = new Intent(app, TecnicoAcivity.class).putExtra("id", "101").putExtra("DESCUENTO_TECNICO_CANT", 1);
		TecnicoAcivity t = Robolectric.buildActivity(TecnicoAcivity.class, i).setup().get();
		LinearLayout comments = (LinearLayout) t.findViewById(R.id.lista_comentarios);
		// The profile fields are read only after the comment list has two or more children.
		waitFor(() -> comments.getChildCount() >= 2);
		assertEquals("Juan Pérez", ((TextView) t.findViewById(R.id.nombre)).getText().toString());
		assertEquals("Plomería", ((TextView) t.findViewById(R.id.cargo)).getText().toString());
		assertTrue(((TextView) t.findViewById(R.id.puntaje)).getText().toString().matches("[1-5] de \\d+"));
		assertEquals("Mat. MP-1234", ((TextView) t.findViewById(R.id.lbl_matricula)).getText().toString());
		assertEquals("Seg. La Segunda", ((TextView) t.findViewById(R.id.txv_aseguradora)).getText().toString());
		assertEquals(View.VISIBLE, t.findViewById(R.id.ll_descuento).getVisibility());

		// Each contact row fires its own intent: a tel: URI, the web address, a chooser wrapping
		// an email intent, a Street View URI built from the coordinates, and a chooser wrapping a
		// share text.
		assertEquals("tel:+5493515550101", click(t, R.id.ll_cel).getData().toString());
		assertEquals("http://www.plomeriaperez.example", click(t, R.id.ll_web).getData().toString());
		Intent mail = click(t, R.id.ll_mail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("juan.perez@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("google.streetview:cbll=-31.4201,-64.1888", click(t, R.id.ll_direccion).getData().toString());
		Intent share = click(t, R.id.ll_share).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("ProfesionalesDetalle.aspx?xId=101"));

		// With no client logged in, the comment button leads to the user login, carrying the
		// professional's id. After a client is saved locally, the same button opens
		// ComentarioActivity with the name and trade.
		Intent login = click(t, R.id.btn_comentar);
		assertEquals(LoginAcivity.class.getName(), login.getComponent().getClassName());
		assertEquals("LOGIN_USER", login.getStringExtra("LOGIN"));
		assertEquals("101", login.getStringExtra("COMENTARIO_TECNICO_ID"));
		Usuario u = seededClient();
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		Intent comentar = click(t, R.id.btn_comentar);
		assertEquals(ComentarioActivity.class.getName(), comentar.getComponent().getClassName());
		assertEquals("Juan Pérez (Plomería)", comentar.getStringExtra("COMENTARIO_TECNICO_NOM"));
	}

	/**
	 * Calls an accounts endpoint directly. It sends a GET when xml is null, and otherwise a form
	 * POST whose body is xml=<xml>. It returns the reply body as text.
	 */
	private static String get(OkHttpClient http, String path, String xml) throws Exception {
		Request.Builder r = new Request.Builder().url("https://www.oficios.example/Controladores/Cuentas/" + path);
		if (xml != null) {
			r.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "xml=" + xml));
		}
		return http.newCall(r.build()).execute().body().string();
	}

	@Test
	public void aProfessionalsPhotoInTheListAndFullSize() throws Exception {
		// a listed professional of our own with a photo (the seeded ones have none)
		OkHttpClient http = new OkHttpClient();
		String nombre = "Foto" + System.nanoTime();
		// The reply is XML, and the regex keeps only the digits inside <Numero>, the new account's
		// id. The next call sets finaliza=4 on that account.
		String numero = get(http, "Crear.ashx?Tipo=2&Nombre=" + nombre + "&Apellido=Test&Mail=" + nombre + "@mail.example&Clave=clave&LocalidadNumero=8&Rubro=24", null)
				.replaceAll("(?s).*<Numero>(\\d+)</Numero>.*", "$1");
		get(http, "Modificar.ashx?Numero=" + numero + "&finaliza=4", null);
		// An 8x8 PNG is uploaded base64-encoded without line breaks. The <Foto> value in the reply
		// is the stored name that the full-size path must end with.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String foto = get(http, "FotoDePerfil.ashx", "<Usuarios><Usuario><Numero>" + numero + "</Numero><Foto>"
				+ Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "</Foto></Usuario></Usuarios>").replaceAll("(?s).*<Foto>([^<]+)</Foto>.*", "$1");

		DatosFiltroTecnico f = new DatosFiltroTecnico();
		f.setNombre(nombre);
		f.setIdtipotarea("0");
		f.setIdprovincia("0");
		f.setIdlocalidad("0");
		TecnicosList tl = Robolectric.buildActivity(TecnicosList.class, new Intent(app, TecnicosList.class).putExtra("BUSCADOR_DATOSFILTRO", f)).setup().get();
		GridView grid = (GridView) tl.findViewById(R.id.list_tecnicos);
		// The grid's own children are the rows it actually shows, and Picasso loads the photo into
		// those rows, not into rows built with getView.
		waitFor(() -> grid.getChildCount() > 0);
		loads((ImageView) grid.getChildAt(0).findViewById(R.id.icon));

		TecnicoAcivity t = Robolectric.buildActivity(TecnicoAcivity.class, new Intent(app, TecnicoAcivity.class).putExtra("id", numero)).setup().get();
		waitFor(() -> ((TextView) t.findViewById(R.id.nombre)).getText().toString().startsWith(nombre));
		loads((ImageView) t.findViewById(R.id.img_tecnico));
		// Tapping the loaded photo opens FotoPerfil in consultation mode, with a path on the photo
		// host that ends in the uploaded name.
		Intent full = click(t, R.id.img_tecnico);
		assertEquals(FotoPerfil.class.getName(), full.getComponent().getClassName());
		assertEquals("FOTO_CONSULTA", full.getStringExtra("FOTO_INTENT"));
		assertTrue(full.getStringExtra("FOTO_PATH").contains("oficios.example") && full.getStringExtra("FOTO_PATH").endsWith(foto));
		FotoPerfil fp = Robolectric.buildActivity(FotoPerfil.class, full).setup().get();
		ImageView img = (ImageView) fp.findViewById(R.id.img_foto);
		waitForPicasso(() -> img.getDrawable() != null);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRecycledRowShowsOnlyItsOwnTechniciansPhoto() throws Exception {
		Tecnico a = new Tecnico(), b = new Tecnico();
		// nanoTime in the paths keeps Picasso's memory cache from already holding either photo at
		// the start.
		a.setNombreFoto("www.stand.example/fotos/min/a" + System.nanoTime() + ".jpg");
		b.setNombreFoto("www.stand.example/fotos/min/b" + System.nanoTime() + ".jpg");
		TecnicoAdapter adp = new TecnicoAdapter(app, Arrays.asList(a, b));
		// The test treats the adapter's private targets list becoming empty as every requested
		// load having been delivered.
		Field f = TecnicoAdapter.class.getDeclaredField("targets");
		f.setAccessible(true);
		List<Object> pending = (List<Object>) f.get(adp);
		FrameLayout parent = new FrameLayout(app);
		View row = adp.getView(1, null, parent);
		ImageView foto = (ImageView) row.findViewById(R.id.icon);
		waitForPicasso(() -> pending.isEmpty());
		Bitmap deB = ((BitmapDrawable) foto.getDrawable()).getBitmap();

		adp.getView(0, row, parent);   // a's photo is on its way: b's is gone
		assertNotSame(deB, ((BitmapDrawable) foto.getDrawable()).getBitmap());
		adp.getView(1, row, parent);   // b's again, from memory
		waitForPicasso(() -> pending.isEmpty());
		// assertSame shows that the second delivery reused b's cached bitmap, not a newly decoded
		// one.
		assertSame(deB, ((BitmapDrawable) foto.getDrawable()).getBitmap());
	}

	/** Waits until Picasso puts the downloaded photo in v (its dispatcher batches on the clock, so the clock must move). */
	private static void loads(ImageView v) throws Exception {
		// The drawable is captured first, so the wait ends on any replacement of it.
		Drawable before = v.getDrawable();
		waitForPicasso(() -> v.getDrawable() != before);
	}

	@Test
	public void ownPositionBeforeAFixReturnsNothingAndClosingStopsTheUpdates() throws Exception {
		// In profile mode with no fix yet, next cancels and finishes. After the activity is torn
		// down, a later fix must add no marker, which shows the updates stopped with it.
		ShadowLocationManager lm = location(true);
		ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("MAPS", "MAPS_PERFIL")).setup();
		GoogleMap map = map(c.get());
		c.get().findViewById(R.id.btn_next).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		lm.simulateLocation(at(-31.40, -64.20));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.getMarkers().isEmpty());
	}

	@Test
	public void pickOwnPositionReturnsItToTheCaller() throws Exception {
		ShadowLocationManager lm = location(true);
		// TecnicoRegistracion4's GPS button
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("MAPS", "MAPS_PERFIL")).setup().get();
		GoogleMap map = map(maps);
		lm.simulateLocation(at(-31.40, -64.20));
		// The simulated fix becomes a marker. In profile mode the trade spinner is hidden, and
		// next returns the coordinates as the doubles latitud and longitud.
		waitFor(() -> positions(map).contains(new LatLng(-31.40, -64.20)));
		assertEquals(View.GONE, maps.findViewById(R.id.sp_tipotarea).getVisibility());
		maps.findViewById(R.id.btn_next).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
		// A delta of 0 demands exactly the doubles of the simulated fix.
		assertEquals(-31.40, shadowOf(maps).getResultIntent().getDoubleExtra("latitud", 0), 0);
		assertEquals(-64.20, shadowOf(maps).getResultIntent().getDoubleExtra("longitud", 0), 0);
		assertTrue(maps.isFinishing());
	}
}

/*
 * Covers sending the push token after a login, Main's notification list with category icons,
 * fetching one notification, re-reading a pushed notification from the server, and the About
 * screen. Activities are started through the static open of DiscountsInsuranceTest. Asynchronous
 * results are awaited with waitFor or waitForPicasso: the token request is detected in the log
 * under the "OBNEVO" tag, and lists and images are detected by their counts.
 */
package ar.com.obnevo;

import static ar.com.obnevo.DiscountsInsuranceTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerNotificacionesServer;
import ar.com.obnevo.utils.ConfigFileManager;

/** Push token (A.2), push messages (A.3), notification categories (A.4), reading a notification (B.18), About (D.35). */
public class NotificationsTest extends AppTestBase {

	@Test
	public void thePushTokenIsSentAfterALogin() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main starts RegistrationService; the test runs onHandleIntent itself on that intent,
		// which leaves the push token in SessionManager.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(RegistrationService.class, service).create().get().onHandleIntent(service);
		String token = SessionManager.push_key_tecn;

		main.findViewById(R.id.btn_micuenta).performClick();
		LoginAcivity login = open(shadowOf(main).getNextStartedActivity());
		((EditText) login.findViewById(R.id.edt_correo)).setText("cliente@mail.example");
		((EditText) login.findViewById(R.id.edt_contrasenia)).setText("cliente123");
		login.findViewById(R.id.btn_iniciarsession).performClick();

		// ManagerPush logs the answered request, whose address carries the token
		String expected = "/Controladores/Cuentas/ActualizarClavePush.ashx?Usuario=100&AndroidId=a1b2c3&ClavePush=" + token + "}";
		waitFor(() -> ShadowLog.getLogsForTag("OBNEVO").stream().anyMatch(l -> l.msg.startsWith("Response{") && l.msg.endsWith(expected)));
		assertEquals("a1b2c3", ConfigFileManager.getAppConfig(app, "IMEI"));
	}

	@Test
	public void mainListsTheNotificationsWithTheirCategoryIcons() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list_notificaciones);
		// Both the notifications and their categories load asynchronously, and a row's icon needs
		// its category.
		waitFor(() -> list.getAdapter().getCount() >= 3 && ManagerNotificaciones.getInstance().getListCateg().size() >= 3);
		int i = 0;
		// Finds the row by title, since the test does not fix the order of the list.
		while (!"20% en Pinturería del Sur".equals(((Notificacion) list.getAdapter().getItem(i)).getTitulo())) {
			i++;
		}
		View row = list.getAdapter().getView(i, null, list);
		assertEquals("Cupón de descuento en Córdoba", text(row, R.id.lbl_subtirulo));
		// The row's icon is a loaded bitmap from the notification's category.
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap());

		row.performClick();
		NotificacionActivity leida = open(shadowOf(main).getNextStartedActivity());
		assertEquals("20% en Pinturería del Sur", text(leida, R.id.txv_titulo));
		assertEquals("Cupón de descuento en Córdoba", text(leida, R.id.txv_subtitulo));
		assertEquals("Pedí tu cupón desde la sección Descuentos. Válido de lunes a viernes.", text(leida, R.id.txv_descripcion).trim());
		LinearLayout imagenes = (LinearLayout) leida.findViewById(R.id.ll_imagen);
		// Images are added as children once loaded, so 2 children means both arrived.
		waitForPicasso(() -> imagenes.getChildCount() == 2);
		leida.findViewById(R.id.txv_link).performClick();
		assertEquals("https://www.obnevo.com.ar/Descuentos", shadowOf(leida).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSingleFetchedNotificationIsStored() throws Exception {
		// Requesting notification "2" stores exactly that one row.
		new ManagerNotificacionesServer().obtenerListaDeNotificaciones("2");
		waitFor(() -> ManagerNotificaciones.getInstance().getListNotificaciones().size() == 1);
		assertEquals("20% en Pinturería del Sur", ManagerNotificaciones.getInstance().getListNotificaciones().get(0).getTitulo());
	}

	private static String b64(String s) throws Exception {
		// Encodes the UTF-8 bytes, so accented letters such as in "Cupón" survive the decoding.
		return Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
	}

	@Test
	public void aPushedNotificationIsReReadWithItsImages() throws Exception {
		Bundle data = new Bundle();
		data.putString("message", "NOTIFICACION=<Notificaciones><Notificacion><id>2</id><titulo>" + b64("Promo")
				+ "</titulo><subtitulo>" + b64("Cupón") + "</subtitulo><notifcategoria_id>2</notifcategoria_id></Notificacion></Notificaciones>");
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

		NotificacionActivity leida = open(tapped);
		// Opening the notification removes it from the status bar.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		LinearLayout imagenes = (LinearLayout) leida.findViewById(R.id.ll_imagen);
		waitForPicasso(() -> imagenes.getChildCount() == 2);
		// The screen shows the server's title, not the pushed "Promo", so the notification was
		// re-read by its id.
		assertEquals("20% en Pinturería del Sur", text(leida, R.id.txv_titulo));
		assertTrue(text(leida, R.id.txv_descripcion).startsWith("Pedí tu cupón"));
		// Tapping the second image opens the notification's link.
		imagenes.getChildAt(1).performClick();
		assertEquals("https://www.obnevo.com.ar/Descuentos", shadowOf(leida).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutShowsTheVersionMailAndWeb() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.btn_acercade).performClick();
		AcercaDe about = open(shadowOf(main).getNextStartedActivity());
		assertEquals("Versión 1.0.0", text(about, R.id.tv_name_app2));

		about.findViewById(R.id.ll_mail).performClick();
		// The mail button starts a chooser, and the mail intent itself sits in EXTRA_INTENT.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contacto@servicio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		about.findViewById(R.id.ll_web).performClick();
		assertEquals("https://www.servicio.example/", shadowOf(about).getNextStartedActivity().getDataString());
	}
}

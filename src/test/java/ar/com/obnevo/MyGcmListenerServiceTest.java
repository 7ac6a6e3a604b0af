/*
 * Feeds push payloads to the listener service and checks the notification it posts and the intent
 * its content PendingIntent would start. Plain kinds open Main and carry the raw message in
 * NOTIFIC_MSG. A NOTIFICACION= payload carries XML with a Base64 title and opens the notification
 * screen with its id.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A push message of each kind posts its notification, opening Main or the notification. */
public class MyGcmListenerServiceTest extends AppTestBase {

	/**
	 * Builds and creates a fresh service for each message, then hands it the bundle under the
	 * "message" key.
	 */
	private Notification push(String message) {
		Bundle data = new Bundle();
		data.putString("message", message);
		Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads index 0 of the notifications posted so far.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	private static Intent opens(Notification n) {
		// getSavedIntent returns the intent wrapped by the PendingIntent, that is, what a tap
		// would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void plainMessagesOpenMain() {
		// Each row is a pushed message and the text the notification is expected to show for it.
		String[][] kinds = { { "USUARIO_AC", "Bienvenido a ObneVo. Su cuenta ha sido activada, por favor finalice la registración." },
				{ "TECNICO_AC", "Bienvenido a ObneVo. Su cuenta ha sido activada. Por favor finalice la registración." },
				{ "PEDIDO_UPDATE_ID=4", "Pedido Actualizado." }, { "TECNICO_PUNTAJE-5", "Ud. ha sido puntuado, con un puntaje de:5" },
				{ "DESCUENTO_NUEVO", "Hay nuevos descuentos para vos." } };
		for (String[] k : kinds) {
			Notification n = push(k[0]);
			assertEquals(k[1], shadowOf(n).getContentText());
			assertEquals(Main.class.getName(), opens(n).getComponent().getClassName());
			assertEquals(k[0], opens(n).getStringExtra("NOTIFIC_MSG"));
		}
	}

	@Test
	public void anInlineNotificationOpensIt() {
		// The title travels Base64 encoded with NO_WRAP, and the notification shows it decoded.
		String titulo = Base64.encodeToString("Nuevo rubro".getBytes(), Base64.NO_WRAP);
		Notification n = push("NOTIFICACION=<Notificaciones><Notificacion><id>8</id><titulo>" + titulo + "</titulo></Notificacion></Notificaciones>");

		assertEquals("Nuevo rubro", shadowOf(n).getContentTitle());
		assertEquals(NotificacionActivity.class.getName(), opens(n).getComponent().getClassName());
		assertEquals("8", opens(n).getStringExtra("id_notificacion"));
	}
}

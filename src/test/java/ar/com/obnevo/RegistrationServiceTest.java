/*
 * Runs RegistrationService's intent handling directly and checks that it stores a push token in
 * SessionManager and broadcasts it with action "OBNEVO" and extra "keypush". It then runs the
 * SetKeyAndroid task on the test thread. Finally it waits for a log line on the "OBNEVO" tag that
 * reports the reply to the key update request.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class RegistrationServiceTest extends AppTestBase {

	@Test
	public void keepsThePushTokenAndBroadcastsIt() throws Exception {
		RegistrationService service = Robolectric.buildIntentService(RegistrationService.class).create().get();
		service.onHandleIntent(new Intent(app, RegistrationService.class));

		assertNotNull(SessionManager.push_key_tecn);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, so anything broadcast earlier during start-up does
		// not matter.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("OBNEVO", last.getAction());
		assertEquals(SessionManager.push_key_tecn, last.getStringExtra("keypush"));

		// with no one logged in the key goes out for user 0
		service.new SetKeyAndroid().doInBackground();
		// The logged reply must start with "Response{" and end with the request path carrying user
		// 0 and the token, followed by the closing brace.
		String clave = "ActualizarClavePush.ashx?Usuario=0&AndroidId=" + SessionManager.push_key_tecn + "}";
		waitFor(() -> ShadowLog.getLogsForTag("OBNEVO").stream().anyMatch(l -> l.msg.startsWith("Response{") && l.msg.endsWith(clave)));
	}
}

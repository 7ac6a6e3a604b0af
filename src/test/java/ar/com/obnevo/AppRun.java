/*
 * Robolectric test that boots the launcher activity, waits for its start-up work, takes it through
 * pause and resume, then prints every visible text and each notification row to standard output.
 * Beyond the launcher check, its only assertion is that a button reading "Buscar profesionales" is
 * visible.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ar.com.obnevo.entity.Notificacion;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a person would, from its launcher entry, and prints what Main shows:
 * {@code mvn -q test -Dtest=AppRun}.
 */
public class AppRun extends AppTestBase {

	/**
	 * Walks the view tree depth first, adding the non-empty text of each visible TextView and
	 * bracketing Button text; a hidden view is skipped together with all its children.
	 */
	static List<String> visibleTexts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add((v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText().toString()));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				visibleTexts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void startsOnMain() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails at once if the launcher entry no longer points at Main.
		assertEquals(Main.class.getName(), launcher.getComponent().getClassName());

		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launcher).setup();
		// lets the start-up fetches answer, then comes back to the screen, which reloads its list
		Thread.sleep(2000);
		// Runs the tasks posted to the main looper during the wait, so their results reach the
		// views before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		Activity main = controller.pause().resume().get();
		List<String> texts = visibleTexts(main.getWindow().getDecorView(), new ArrayList<String>());
		ListView list = (ListView) main.findViewById(R.id.list_notificaciones);
		System.out.println("== " + main.getTitle() + " ==");
		for (String t : texts) {
			System.out.println(t);
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Notificacion n = (Notificacion) list.getAdapter().getItem(i);
			System.out.println("- " + n.getTitulo() + ": " + n.getSubtitulo());
		}
		assertTrue(texts.contains("[Buscar profesionales]"));
	}
}

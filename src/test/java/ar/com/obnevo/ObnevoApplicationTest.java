/*
 * Checks that the app's first start creates its database tables and that a later start keeps
 * stored rows. Each test relies on AppTestBase having already started the application. The tables
 * helper opens the "obnevo" database, reads the table names from sqlite_master, and closes the
 * cursor and the database so later calls can reopen them.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ConfigFileManager;

public class ObnevoApplicationTest extends AppTestBase {

	private Set<String> tables() {
		SQLiteDatabase db = app.openOrCreateDatabase("obnevo", 0, null);
		Set<String> names = new HashSet<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		db.close();
		return names;
	}

	@Test
	public void firstStartCreatesTheTablesAndMarksTheConfig() {
		Set<String> names = tables();
		for (String t : new String[] { "USUARIO", "TECNICO", "MATRICULA", "DATOSAPP", "CATEGORIA_NOTIFICACION", "NOTIFICACION" }) {
			assertTrue(t + " in " + names, names.contains(t));
		}
		// The config value "1" is what the first start must leave behind.
		assertEquals("1", ConfigFileManager.getAppConfig(app));
	}

	@Test
	public void laterStartUpgradesWithoutLosingRows() {
		Usuario u = new Usuario();
		u.setNombre("Ana");
		u.setApellido("Lopez");
		u.setUsuario("ana@mail.example");
		u.setContasenia("clave");
		// The save must return an empty string before the restart, so the later read can only pass
		// if that row outlives the second onCreate.
		assertEquals("", ManagerUsuarios.getInstance().guardarUsuarioDB(u));

		// Calling onCreate again replays a later start over the existing database and config.
		app.onCreate();

		assertEquals("1", ConfigFileManager.getAppConfig(app));
		assertEquals("ana@mail.example", ManagerUsuarios.getInstance().getUsuarioApp().getUsuario());
		assertTrue(tables().contains("NOTIFICACION"));
	}
}

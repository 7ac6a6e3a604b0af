/*
 * Drives the app's own managers, XML parsers and screens against the backend that BackendListener
 * starts, checking what ends up in the device database, in storage and on the server. Each test
 * either calls an app class directly and polls its singleton state with waitFor, or builds a
 * Robolectric activity, clicks through it and reads the dialog it shows or the activity it starts.
 * Tests depend on AppTestBase clearing the manager singletons and the session after each one, and
 * put System.nanoTime() into mails and comments so a rerun against a backend still up does not
 * meet its own earlier data.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;



import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.obnevo.entity.CategoriaNotif;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerCategoriaNotifServer;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.AdministracionUsuario;
import ar.com.obnevo.utils.ImagenUtils;
import ar.com.obnevo.utils.ConfigFileManager;
import ar.com.obnevo.xml.XMLUsuario;

/** The app's own code against the backend stand-in (started by BackendListener). */
public class BackendTest extends AppTestBase {

	@Test
	public void storesTheNotificationCategoriesAndTheirIcons() throws Exception {
		// The reply is handled off the test thread, so the test polls until the stored list holds
		// at least two categories before reading the first.
		new ManagerCategoriaNotifServer().obtenerListaDeCategorias();
		waitFor(() -> ManagerNotificaciones.getInstance().getListCateg().size() > 1);

		CategoriaNotif c = ManagerNotificaciones.getInstance().getListCateg().get(0);
		// A non-null bitmap under thumbnail<codigo>.png shows that the first category's icon was
		// written to storage, not only its row.
		assertNotNull(ImagenUtils.loadImageFromStorage("thumbnail" + c.getCodigo() + ".png", ConfigFileManager.getContext()));
	}

	/**
	 * Builds the create-account URL with the app's own helper and the "app" argument, posts it
	 * with no extra fields and parses the XML reply into a Usuario.
	 */
	private static Usuario crear(Usuario u) throws Exception {
		String url = AdministracionUsuario.armarCrearDatos(ConfigFileManager.getContext(), u, "app");
		return (Usuario) new XMLUsuario().parse(post(url, null));
	}


	@Test
	public void anAccountIsCreatedThenValidated() throws Exception {
		Usuario u = new Usuario();
		String mail = "nuevo" + System.nanoTime() + "@mail.example";
		u.setNombre("Nuevo");
		u.setApellido("Cliente");
		u.setUsuario(mail);
		u.setContasenia("clave1");
		Usuario creado = crear(u);
		// Sending the same data a second time gets permiso "7" back instead of "0"; the login
		// below still finds the first account's id.
		assertEquals("0", creado.getPermiso());
		assertEquals("7", crear(u).getPermiso());

		LoginAcivity login = Robolectric.buildActivity(LoginAcivity.class, new Intent(app, LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER")).setup().get();
		// A wrong password leaves the user on the login screen with the password-incorrect
		// message.
		login(login, mail, "otra");
		assertEquals(app.getString(R.string.error_usu_result_passincorrecta), dialogMessage());

		login(login, mail, "clave1");
		// The successful login answers on a network callback, so the started activity is polled
		// for before it is read.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(UsuarioPerfil.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(creado.getIdUsuSistema(), SessionManager.getUser().getIdUsuSistema());
	}

	@Test
	public void aRatingIsSentThenListed() throws Exception {
		Usuario u = seededClient();
		// The seeded client is stored and set as the session user, as a login leaves them, before
		// the rating screen opens.
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);
		SessionManager.setUser(u);
		String comentario = "Puntual " + System.nanoTime();

		ComentarioActivity rate = Robolectric.buildActivity(ComentarioActivity.class, new Intent(app, ComentarioActivity.class)
				.putExtra("INTENT_NEXT_PUNTUAR", "1").putExtra("COMENTARIO_TECNICO_NOM", "Maria").putExtra("COMENTARIO_TECNICO_ID", "102")).setup().get();
		((RatingBar) rate.findViewById(R.id.ratingtecnicos)).setRating(5);
		((TextView) rate.findViewById(R.id.edt_comentario)).setText(comentario);
		rate.findViewById(R.id.btn_guardar).performClick();
		assertEquals(app.getString(R.string.msgcomentario), dialogMessage());

		// The list screen is opened with technician 102, the one just rated, set as the session
		// technician.
		Tecnico t = new Tecnico();
		t.setIdUsuSistema("102");
		SessionManager.setTecnico(t);
		ComentariosList list = Robolectric.buildActivity(ComentariosList.class).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.list_tecnicos);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		boolean found = false;
		// Earlier runs may have left ratings for this technician too, so every row is checked for
		// this run's unique comment.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			found |= comentario.equals(((ar.com.obnevo.entity.Presupuesto) grid.getAdapter().getItem(i)).getComentarioPuntaje());
		}
		assertEquals(true, found);
	}
}

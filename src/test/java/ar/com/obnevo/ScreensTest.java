/*
 * Opens every activity under Robolectric with the extras its callers pass, and checks that each
 * one inflates a non-empty content view. A technician and a user are first put in SessionManager,
 * and a discount, a notification and a search filter are built, because several screens read them
 * from the session or from their intent. Each intent names its activity only by component, and
 * activityClass turns that name back into a class for buildActivity.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.obnevo.entity.DatosFiltroTecnico;
import ar.com.obnevo.entity.Descuento;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;

/** Every activity of the manifest opens with the extras its callers pass. */
public class ScreensTest extends AppTestBase {

	/**
	 * Builds an explicit intent for c against the test application, so extras can be chained on
	 * the result.
	 */
	private Intent to(Class<? extends Activity> c) {
		return new Intent(app, c);
	}

	@Test
	public void everyScreenOpensWithItsCallersExtras() {
		// The session technician and user carry only the fields set here. Id 101 matches the
		// technician id passed in the comment and profile extras.
		Tecnico t = new Tecnico();
		t.setNombre("Juan");
		t.setApellido("Perez");
		t.setUsuario("juan@mail.example");
		t.setIdUsuSistema("101");
		t.setPermiso("0");
		SessionManager.setTecnico(t);
		Usuario u = new Usuario();
		u.setNombre("Ana");
		u.setIdUsuSistema("100");
		u.setCodProvincia("AR-X");
		u.setCelular("3510000000");
		u.setDireccion("Colon");
		SessionManager.setUser(u);
		Descuento d = new Descuento();
		d.setNumeroSist("1");
		Notificacion n = new Notificacion();
		n.setTitulo("Hola");
		// The filter has an empty name and "0" for trade and locality, with the same province code
		// as the session user.
		DatosFiltroTecnico f = new DatosFiltroTecnico();
		f.setNombre("");
		f.setIdtipotarea("0");
		f.setIdprovincia("AR-X");
		f.setIdlocalidad("0");

		// LoginAcivity and MapsActivity appear twice, once per mode extra, so that both start-up
		// branches are built.
		Intent[] intents = {
				to(Main.class), to(AcercaDe.class), to(Animation.class), to(BuscarPor.class),
				to(ComentarioActivity.class).putExtra("INTENT_NEXT_PUNTUAR", "1").putExtra("COMENTARIO_TECNICO_NOM", "Juan").putExtra("COMENTARIO_TECNICO_ID", "101"),
				to(ComentariosList.class), to(DescuentosList.class).putExtra("LOGIN", "LOGIN_USER"),
				to(DescuentosVerMas.class).putExtra("descuento", d).putExtra("LOGIN", Usuario.TIPO_CUENTA_CLIENTE),
				to(DisponibilidadAcivity.class), to(FiltrosDireccion.class),
				to(FotoPerfil.class).putExtra("LOGIN", "LOGIN_TECNICO").putExtra("FOTO_INTENT", "FOTO_CONSULTA").putExtra("FOTO_PATH", "www.stand.example/f.png"),
				to(LoginAcivity.class).putExtra("LOGIN", "LOGIN_USER"), to(LoginAcivity.class).putExtra("LOGIN", "LOGIN_TECNICO"),
				to(LoginRecuperarContrasenia.class), to(MapsActivity.class).putExtra("MAPS", "MAPS_FILTRO").putExtra("wizard", "true"),
				to(MapsActivity.class).putExtra("MAPS", "MAPS_PERFIL"), to(MatriculaActivity.class),
				to(MecubroActivity.class).putExtra("INTENT_NEXT_SEGUROMECUBRO_TEC", t).putExtra("INTENT_NEXT_SEGUROMECUBRO_USU", u),
				to(NotificacionActivity.class).putExtra("tipo", 1).putExtra("notificacion", n), to(PagosList.class), to(ProfesionalOpiones.class),
				to(SearchLocationActivity.class).putExtra("provincia", "AR-X"),
				to(SegurosList.class).putExtra("SEGURO", "SEGURO_USER").putExtra("SEGURO_TOKEN", "tok"),
				to(TecnicoAcivity.class).putExtra("id", "101"), to(TecnicoPagar.class), to(TecnicoPerfil.class),
				to(TecnicoRegistracion1.class), to(TecnicoRegistracion2.class).putExtra("LOGIN", "LOGIN_TECNICO"),
				to(TecnicoRegistracion3.class).putExtra("LOGIN", "LOGIN_TECNICO"), to(TecnicoRegistracion4.class),
				to(TecnicoRegistracion5.class), to(TecnicoSorteo.class), to(TecnicosList.class).putExtra("BUSCADOR_DATOSFILTRO", f),
				to(UsuarioPerfil.class), to(UsuarioRegistracion.class), to(WebComponente.class) };
		for (Intent i : intents) {
			// setup() runs onCreate/onStart/onResume: a missing resource or view fails it
			Activity a = Robolectric.buildActivity(activityClass(i), i).setup().get();
			// Android's content frame stays empty unless the activity sets a content view. The
			// short class name labels which screen failed.
			assertTrue(i.getComponent().getShortClassName(), ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent i) {
		try {
			// A missing class becomes an AssertionError, so the helper needs no checked exception
			// and a bad intent simply fails the test.
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}

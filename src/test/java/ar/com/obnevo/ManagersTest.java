/*
 * Saves entities through the singleton managers over the local database and reads them back: the
 * client, the technician with his licences, the app data table and the notification categories,
 * plus the reduction of a large photo. The managers treat the first row as the current account, so
 * the size checks expect only the rows these tests save. The table test drops the table and closes
 * the connection, so the manager reopens it before checking again.
 */
package ar.com.obnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import android.graphics.Bitmap;
import android.util.Base64;

import ar.com.obnevo.entity.CategoriaNotif;
import ar.com.obnevo.entity.Matricula;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerDatosApp;
import ar.com.obnevo.manager.ManagerNotificaciones;
import ar.com.obnevo.manager.ManagerTecnico;
import ar.com.obnevo.manager.ManagerUsuarios;
import ar.com.obnevo.utils.ImagenUtils;

/** The local store the screens rest on: the current client and technician are the first rows. */
public class ManagersTest extends AppTestBase {

	@Test
	public void savesAndReadsBackTheClient() {
		Usuario u = new Usuario();
		u.setNombre("Ana");
		u.setApellido("Lopez");
		u.setUsuario("ana@mail.example");
		u.setContasenia("clave");
		u.setIdUsuSistema("41");
		u.setPermiso("0");
		u.setTipo(Usuario.TIPO_CUENTA_CLIENTE);
		ManagerUsuarios.getInstance().guardarUsuarioDB(u);

		// getUsuarioApp reads the first client row.
		Usuario leido = ManagerUsuarios.getInstance().getUsuarioApp();
		assertEquals("41", leido.getIdUsuSistema());
		assertEquals("0", leido.getPermiso());
		assertEquals(Usuario.TIPO_CUENTA_CLIENTE, leido.getTipo());

		leido.setCelular("+5493510000000");
		// Saving the read-back object again updates its row rather than adding one, as the size of
		// 1 shows.
		ManagerUsuarios.getInstance().guardarUsuarioDB(leido);
		assertEquals("+5493510000000", ManagerUsuarios.getInstance().getUsuarioApp().getCelular());
		assertEquals(1, ManagerUsuarios.getInstance().getListUsuario().size());

		// read and deleted by its row id
		assertEquals("41", ManagerUsuarios.getInstance().getUsuario(leido.getId()).getIdUsuSistema());
		// The delete answers with the text "1" for the removed row, and afterwards no current
		// client is left.
		assertEquals("1", ManagerUsuarios.getInstance().deleteUsuario(leido.getId()));
		assertEquals(null, ManagerUsuarios.getInstance().getUsuarioApp());
	}

	@Test
	public void savesTheTechnicianWithHisLicences() {
		Tecnico t = new Tecnico();
		t.setNombre("Juan");
		t.setApellido("Perez");
		t.setUsuario("juan@mail.example");
		t.setContasenia("clave");
		t.setIdUsuSistema("7");
		t.setRegFinalizada("4");
		ArrayList<Matricula> mats = new ArrayList<Matricula>();
		for (String n : new String[] { "111", "222" }) {
			Matricula m = new Matricula();
			// Each licence's activity id is the first digit of its number: "1" and "2".
			m.setIdRubro(n.substring(0, 1));
			m.setNombreRubro("Gas");
			m.setNumeroMatricula(n);
			mats.add(m);
		}
		t.setMatriculas(mats);
		// An empty string is what guardarUsuarioDB returns when the technician and his licences
		// are saved.
		assertEquals("", ManagerTecnico.getInstance().guardarUsuarioDB(t));

		Tecnico leido = ManagerTecnico.getInstance().getTecnicoApp();
		assertEquals("7", leido.getIdUsuSistema());
		assertEquals("4", leido.getRegFinalizada());
		List<Matricula> leidas = ManagerTecnico.getInstance().getListMatriculas();
		assertEquals(2, leidas.size());
		// Licences are read back in the order they were added.
		assertEquals("222", leidas.get(1).getNumeroMatricula());
	}

	@Test
	public void theAppDataTableIsFoundAndAMissingOneReadsEmpty() throws Exception {
		ManagerDatosApp datos = ManagerDatosApp.getInstance();
		assertTrue(datos.isTableExiste());
		// as in a store from before the table was added
		datos.getDatabase(false).execSQL("DROP TABLE DATOSAPP");
		datos.closeDatabase();
		assertFalse(datos.isTableExiste());
		// A missing table reads as an empty list instead of failing.
		assertEquals(0, datos.getListDatos().size());
	}

	@Test
	public void aDetailedPhotoIsReducedWithinTheLimits() {
		// A 1200 by 900 photo of random opaque pixels compresses poorly, so the reduction has real
		// work to do; seed 1 makes it the same on every run.
		Bitmap foto = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
		Random r = new Random(1);
		for (int y = 0; y < 900; y++) {
			for (int x = 0; x < 1200; x++) {
				foto.setPixel(x, y, 0xff000000 | r.nextInt(0xffffff));
			}
		}
		// The resized bitmap is at most 600 pixels wide.
		assertTrue(ImagenUtils.reduceBitmap(foto).getWidth() <= 600);
		String reducida = ImagenUtils.reducirImagen(ImagenUtils.bitmapToBase64(foto));
		// Decoded with NO_WRAP, the reduced image is at most IMAGEN_CANTIDAD_BYTES bytes long.
		assertTrue(Base64.decode(reducida, Base64.NO_WRAP).length <= ImagenUtils.IMAGEN_CANTIDAD_BYTES);
	}

	@Test
	public void storesNotificationCategories() {
		CategoriaNotif c = new CategoriaNotif();
		c.setCodigo(5);
		c.setNombre("Ofertas");
		c.setModificado(1);
		ManagerNotificaciones.getInstance().nuevaCategDB(c);

		List<CategoriaNotif> cats = ManagerNotificaciones.getInstance().getListCateg();
		assertEquals(1, cats.size());
		assertEquals(5, cats.get(0).getCodigo());
		assertEquals("Ofertas", cats.get(0).getNombre());
	}
}

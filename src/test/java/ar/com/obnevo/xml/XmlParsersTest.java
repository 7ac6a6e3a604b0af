package ar.com.obnevo.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import ar.com.obnevo.AppTestBase;
import ar.com.obnevo.entity.City;
import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.entity.Tecnico;
import ar.com.obnevo.entity.TecnicoPlan;
import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.entity.Usuario;
import ar.com.obnevo.manager.ManagerUsuarios;

/** The backend's replies, in the shapes the parsers read. */
public class XmlParsersTest extends AppTestBase {

	private static InputStream xml(String body) {
		// The prolog declares UTF-8 and the bytes are UTF-8, so accented names like "Córdoba" read
		// back unchanged.
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsATechnicianWithAvailabilityAndLicences() throws Exception {
		// Disponibilidad and Matriculas are read as siblings of Usuario inside Usuarios. Respuesta
		// maps to the permission, Numero to the id and Rubro to the trade id.
		List<Tecnico> l = (List<Tecnico>) new XMLTecnico().parse(xml("<Usuarios><Usuario><Respuesta>0</Respuesta><Tipo>2</Tipo>"
				+ "<Numero>7</Numero><Nombre>Juan</Nombre><Rubro>7</Rubro><Latitud>-31.42</Latitud><Longitud></Longitud>"
				+ "<Plan>3</Plan><Paso>4</Paso><Descuentos>2</Descuentos></Usuario>"
				+ "<Disponibilidad><Numero>9</Numero><LunesManana>1</LunesManana><MartesManana>0</MartesManana>"
				+ "<LunesMananaDesde>08:00</LunesMananaDesde></Disponibilidad>"
				+ "<Matriculas><Matricula><Rubro>4</Rubro><RubroNombre>Gas</RubroNombre><MatriculaRubro>M-1</MatriculaRubro></Matricula></Matriculas>"
				+ "</Usuarios>"));

		Tecnico t = l.get(0);
		assertEquals(1, l.size());
		assertEquals("7", t.getIdUsuSistema());
		assertEquals("0", t.getPermiso());
		assertEquals(Usuario.TIPO_CUENTA_TECNICO, t.getTipo());
		assertEquals(7, t.getIdTipoTarea());
		assertEquals(-31.42, t.getLatitud(), 1e-9);
		assertNull("an empty number is no position", t.getLongitud());
		assertEquals(3, t.getIdPlan());
		assertEquals(2, t.getDescuento());
		assertTrue(t.isLunesM());
		assertFalse(t.isMartesM());
		assertEquals("08:00", t.getLunesMDesde());
		assertEquals("M-1", t.getMatriculas().get(0).getNumeroMatricula());
	}

	@Test
	public void aClientReplyUpdatesTheStoredClient() throws Exception {
		Usuario local = new Usuario();
		local.setNombre("Ana");
		local.setApellido("Lopez");
		local.setUsuario("ana@mail.example");
		local.setContasenia("clave");
		local.setTelefono("4000000");
		// A stored client must exist first: fields absent from the reply, like the phone, keep
		// their stored values.
		ManagerUsuarios.getInstance().guardarUsuarioDB(local);

		Usuario u = (Usuario) new XMLUsuario().parse(xml("<Usuarios><Usuario><Respuesta>2</Respuesta><Tipo>1</Tipo>"
				+ "<Numero>41</Numero><Piso>x</Piso><Provincia>AR-X</Provincia><ProvinciaNombre>Córdoba</ProvinciaNombre></Usuario></Usuarios>"));

		assertEquals("2", u.getPermiso());
		assertEquals("41", u.getIdUsuSistema());
		assertEquals(Usuario.TIPO_CUENTA_CLIENTE, u.getTipo());
		assertEquals("4000000", u.getTelefono());
		assertEquals("a number that is not one reads as 0", 0, u.getDirePiso());
		assertEquals("AR-X", u.getCodProvincia());
		assertEquals("Córdoba", u.getProvincia());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pickListsStartWithTheirPlaceholder() throws Exception {
		List<City> cities = (List<City>) new XMLCities().parse(xml("<Localidades><Localidad><Numero>12</Numero><Nombre>Villa Allende</Nombre></Localidad></Localidades>"));
		// The list starts with a placeholder entry whose id is "0", so one city gives two entries.
		assertEquals("0", cities.get(0).getId());
		assertEquals("Villa Allende", cities.get(1).toString());

		List<TiposDeTareas> tareas = (List<TiposDeTareas>) new XMLTareas().parse(xml("<Tareas><TareaTipo><Numero>1</Numero><Nombre>Alarmas</Nombre></TareaTipo>"
				+ "<TareaTipo><Numero>2</Numero><Nombre>Herreria</Nombre></TareaTipo></Tareas>"));
		// Two tasks plus the placeholder make three.
		assertEquals(3, tareas.size());
		assertEquals("0", tareas.get(0).getId());
		assertEquals("2", tareas.get(2).getId());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void provincesAndTradesSkipChildTagsTheyDoNotRead() throws Exception {
		// The Nombre inside Region must not replace the province's own Nombre, so the first
		// province reads "Córdoba", not "Centro".
		List<Provincia> provs = (List<Provincia>) new XMLProvincia().parse(xml("<Provincias><Provincia><Numero>1</Numero><Region><Nombre>Centro</Nombre></Region>"
				+ "<Nombre>Córdoba</Nombre><Codigo>AR-X</Codigo></Provincia><Provincia><Numero>2</Numero><Nombre>Salta</Nombre><Codigo>AR-A</Codigo></Provincia></Provincias>"));
		assertEquals(2, provs.size());
		assertEquals("Córdoba", provs.get(0).toString());
		assertEquals("AR-X", provs.get(0).getCodigo());
		assertEquals("AR-A", provs.get(1).getCodigo());

		// The empty Icono tag is skipped without shifting the fields that follow.
		List<TiposDeTareas> tareas = (List<TiposDeTareas>) new XMLTareas().parse(xml("<Tareas><TareaTipo><Numero>1</Numero><Icono/><Nombre>Alarmas</Nombre></TareaTipo>"
				+ "<TareaTipo><Numero>2</Numero><Nombre>Herreria</Nombre></TareaTipo></Tareas>"));
		assertEquals(3, tareas.size());
		assertEquals("Alarmas", tareas.get(1).toString());
		assertEquals("2", tareas.get(2).getId());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void keepsOnlyActivePlans() throws Exception {
		List<TecnicoPlan> planes = (List<TecnicoPlan>) new XMLTecnicoPlan().parse(xml("<Planes>"
				+ "<Plan><Numero>1</Numero><Nombre>Oro</Nombre><Importe>500</Importe><CantidadRubros>3</CantidadRubros>"
				+ "<PlanDetalle><Descripcion>Destacado</Descripcion><Descripcion>3 rubros</Descripcion></PlanDetalle><Estado>AC</Estado></Plan>"
				+ "<Plan><Numero>2</Numero><Nombre>Viejo</Nombre><PlanDetalle><Descripcion>-</Descripcion></PlanDetalle><Estado>BA</Estado></Plan>"
				+ "</Planes>"));
		// Only plans with Estado AC are kept; the BA plan is dropped.
		assertEquals(1, planes.size());
		assertEquals("Oro", planes.get(0).toString());
		assertEquals(3, planes.get(0).getCantidadRubros());
		// Each Descripcion inside PlanDetalle adds one benefit.
		assertEquals(2, planes.get(0).getBeneficios().size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void decodesNotificationTexts() throws Exception {
		// The title is sent Base64-encoded without line breaks, and the parser returns the decoded
		// text.
		String titulo = Base64.encodeToString("Descuentos de verano".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		List<Notificacion> l = (List<Notificacion>) new XMLNotificacion().parse(xml("<Notificaciones><Notificacion><ID>3</ID>"
				+ "<titulo>" + titulo + "</titulo><imagen>https://img.example/a.png</imagen><imagen2></imagen2></Notificacion></Notificaciones>"));
		assertEquals(3, l.get(0).getId());
		assertEquals("Descuentos de verano", l.get(0).getTitulo());
		// An empty imagen2 adds no image.
		assertEquals(1, l.get(0).getImagenes().size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsRatings() throws Exception {
		List<Presupuesto> l = (List<Presupuesto>) new XMLComentarios().parse(xml("<PresupuestosDS><Presupuestos><Numero>5</Numero>"
				+ "<ClieNombre>Ana</ClieNombre><Puntuacion>4</Puntuacion><Comentario>Muy bien</Comentario></Presupuestos></PresupuestosDS>"));
		assertEquals(5, l.get(0).getId().intValue());
		assertEquals(4, l.get(0).getPuntuacion());
		assertEquals("Muy bien", l.get(0).getComentarioPuntaje());
	}
}

/*
 * Turns a budget XML document into Presupuesto objects by walking the pull parser element by
 * element. parse passes the stream and the root tag "PresupuestosDS" to the inherited parse
 * overload, and readFeed walks the root's children. Each Presupuestos element becomes a
 * Presupuesto through readEntry, while detail, photo and technician elements are read by their own
 * helpers and attached to the first Presupuesto in the list. Each helper requires the parser to
 * sit on its start tag and reads until the matching end tag, so the outer loop resumes at the next
 * sibling.
 */
package ar.com.obnevo.xml;

import android.util.Log;

import ar.com.obnevo.entity.DetallePresupuesto;
import ar.com.obnevo.entity.Foto;
import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada XML de los presupuestos
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y los va leyendo tag por tag a mano
//fijate como chequea usando las "tag" del XML para ir leyendo "variables" que son las que quiere transformar

public class XMLPresupuesto extends XMLUtils {

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"PresupuestosDS");
	}

	/**
	 * The loop ends on the root's end tag, since each child is consumed whole by a helper or by
	 * skip before next() is called again. A Presupuestos child must come before any
	 * PresupuestosDetalle, PresupuestosFotos or PresupuestosTecnicos child, because those branches
	 * use entries.get(0) and an empty list throws IndexOutOfBoundsException.
	 */
	protected List<Presupuesto> readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
		List<Presupuesto> entries = new ArrayList<Presupuesto>();

		parser.require(XmlPullParser.START_TAG, null, tag);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("Presupuestos")) {
				Log.d("OBNEVO",name);
				entries.add(readEntry(parser));
				// The detail and photo lists are set on the first entry here so that the later
				// detail and photo branches have lists to add to.
				entries.get(0).setListDetalles(new ArrayList<DetallePresupuesto>());
				entries.get(0).setListFotos(new ArrayList<Foto>());
			} else if (name.equals("PresupuestosDetalle")) {
				Log.d("OBNEVO",name);
				entries.get(0).getListDetalles().add(readEntryDetalle(parser));
			} else if (name.equals("PresupuestosFotos")) {
				Log.d("OBNEVO",name);
				entries.get(0).getListFotos().add(readEntryFoto(parser));
			} else if (name.equals("PresupuestosTecnicos")) {
				Log.d("OBNEVO",name);
				// Technician data is not a separate object; its fields are written straight onto
				// the first Presupuesto.
				readEntryTecnico(entries.get(0), parser);
			} else {
				// Any other child element is handed to skip, which keeps this loop on the root's
				// direct children.
				skip(parser);
			}
		}
		return entries;
	}

	/**
	 * Each recognised child is read as text and stored on the new Presupuesto; unrecognised
	 * children are still consumed with readText so the loop moves past them.
	 */
	private Presupuesto readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Presupuestos");
		Presupuesto entry = new Presupuesto();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			Log.d("OBNEVO",name);
			// The id is set only for a positive number, while NumeroSist always gets the number as
			// text: Numero 15 gives id 15 and "15", while Numero 0 leaves the id at the
			// Presupuesto default and gives "0".
			if (name.equals("Numero")) {
				int id = readInt(parser);
				if(id > 0){
					entry.setId(id);
				}
				entry.setNumeroSist(id+"");
			} else if (name.equals("Fecha")) {
				entry.setFecha(readText(parser));
			} else if (name.equals("FechaVenc")) {
				entry.setFechaVenc(readText(parser));
			} else if (name.equals("ClieDire")) {
				entry.setDireccion(readText(parser));
			} else if (name.equals("ClieNombre")) {
				entry.setClieNombre(readText(parser));
			} else if (name.equals("ClieDireNume")) {
				entry.setDireNume(readText(parser));
			} else if (name.equals("ClieDirePiso")) {
				entry.setDirePiso(readText(parser));
			} else if (name.equals("ClieDireDpto")) {
				entry.setDireDpto(readText(parser));
			} else if (name.equals("Obse")) {
				entry.setDetalle(readText(parser));
			} else if (name.equals("Localidad")) {
				entry.setIdLocalidad(readText(parser));
			} else if (name.equals("LocalidadNombre")) {
				entry.setNomLocalidad(readText(parser));
			} else if (name.equals("Tarea")) {
				entry.setIdTarea(readText(parser));
			} else if (name.equals("TareaNombre")) {
				entry.setNomTarea(readText(parser));
			} else if (name.equals("Estado")) {
				entry.setIdEstado(readText(parser));
			} else if (name.equals("ImporteTotal")) {
				entry.setImporteTotal(readText(parser));
			} else if (name.equals("EstadoNombre")) {
				entry.setNomEstado(readText(parser));
			} else if (name.equals("TienePresupuesto")) {
				// TienePresupuesto is true only for the text "true" in any letter case; any other
				// text gives false.
				entry.setTienePresupuesto(readText(parser).equalsIgnoreCase("true"));
			} else if (name.equals("PedidoObse")) {
				entry.setPedidoObse(readText(parser));
			} else if (name.equals("Lunes")) {
				// Each weekday flag is true only when its text is "1"; "0" or any other value
				// gives false.
				entry.setLunes(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Martes")) {
				entry.setMartes(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Miercoles")) {
				entry.setMiercoles(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Jueves")) {
				entry.setJueves(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Viernes")) {
				entry.setViernes(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Sabado")) {
				entry.setSabado(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("Domingo")) {
				entry.setDomingo(readText(parser).equalsIgnoreCase("1"));
			} else if (name.equals("LunesDesde")) {
				entry.setLunesDesde(readText(parser));
			} else if (name.equals("LunesHasta")) {
				entry.setLunesHasta(readText(parser));
			} else if (name.equals("MartesDesde")) {
				entry.setMartesDesde(readText(parser));
			} else if (name.equals("MartesHasta")) {
				entry.setMartesHasta(readText(parser));
			} else if (name.equals("MiercolesDesde")) {
				entry.setMiercolesDesde(readText(parser));
			} else if (name.equals("MiercolesHasta")) {
				entry.setMiercolesHasta(readText(parser));
			} else if (name.equals("JuevesDesde")) {
				entry.setJuevesDesde(readText(parser));
			} else if (name.equals("JuevesHasta")) {
				entry.setJuevesHasta(readText(parser));
			} else if (name.equals("ViernesDesde")) {
				entry.setViernesDesde(readText(parser));
			} else if (name.equals("ViernesHasta")) {
				entry.setViernesHasta(readText(parser));
			} else if (name.equals("SabadoDesde")) {
				entry.setSabadoDesde(readText(parser));
			} else if (name.equals("SabadoHasta")) {
				entry.setSabadoHasta(readText(parser));
			} else if (name.equals("DomingoDesde")) {
				entry.setDomingoDesde(readText(parser));
			} else if (name.equals("DomingoHasta")) {
				entry.setDomingoHasta(readText(parser));
			} else if (name.equals("Material")) {
				entry.setMaterial(readText(parser));
			} else if (name.equals("MObra")) {
				entry.setmObra(readText(parser));
			} else if (name.equals("Traslado")) {
				entry.setTraslado(readText(parser));
			} else if (name.equals("CotizacionObse")) {
				entry.setCotizacionObse(readText(parser));
			} else if (name.equals("TecnicoObse")) {
				entry.setTecnicoObse(readText(parser));
			} else {
				readText(parser);
			}
		}
		return entry;
	}

	/**
	 * Reads one PresupuestosDetalle. Numero follows the same positive-id rule as readEntry,
	 * TareNume and Obse are stored, and Estado is read and discarded like any unknown child.
	 */
	private DetallePresupuesto readEntryDetalle(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "PresupuestosDetalle");
		DetallePresupuesto entry = new DetallePresupuesto();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			Log.d("OBNEVO",name);
			if (name.equals("Numero")) {
				int id = readInt(parser);
				if(id > 0){
					entry.setId(id);
				}
				entry.setNumeroSist(id+"");
			} else if (name.equals("TareNume")) {
				entry.setIdTarea(readText(parser));
			} else if (name.equals("Obse")) {
				entry.setDescripcion(readText(parser));
			} else if (name.equals("Estado")) {
				readText(parser);
			} else {
				readText(parser);
			}
		}
		return entry;
	}

	/**
	 * Reads one PresupuestosFotos: Foto becomes the name and AndroidRuta the path, and Numero is
	 * handled as in readEntry.
	 */
	private Foto readEntryFoto(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "PresupuestosFotos");
		Foto entry = new Foto();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			Log.d("OBNEVO",name);
			if (name.equals("Numero")) {
				int id = readInt(parser);
				if(id > 0){
					entry.setId(id);
				}
				entry.setNumeroSist(id+"");
			} else if (name.equals("Foto")) {
				entry.setNombre(readText(parser));
			} else if (name.equals("AndroidRuta")) {
				entry.setPath(readText(parser));
			} else {
				readText(parser);
			}
		}
		return entry;
	}

	/**
	 * Writes the technician fields onto the given Presupuesto instead of building a new object.
	 * TecnicoNume is stored as text only when positive, so a 0 leaves any earlier idTecnico in
	 * place.
	 */
	private void readEntryTecnico(Presupuesto presupuesto,XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "PresupuestosTecnicos");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			Log.d("OBNEVO",name);
			if (name.equals("TecnicoNume")) {
				int id = readInt(parser);
				if(id > 0){
					presupuesto.setIdTecnico(id+"");
				}
			} else if (name.equals("TecnicoNombre")) {
				presupuesto.setNomTecnico(readText(parser));
			} else if (name.equals("Comentario")) {
				presupuesto.setComentarioPuntaje(readText(parser));
			} else {
				readText(parser);
			}
		}
	}
}

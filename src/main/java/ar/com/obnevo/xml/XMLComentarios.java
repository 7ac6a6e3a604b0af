/*
 * Parses a PresupuestosDS XML document into a list of Presupuesto records, one per Presupuestos
 * element, logging each tag name at debug level as it goes. readFeed walks the root's children,
 * sending Presupuestos elements to readEntry and everything else to skip. readEntry maps each
 * known child tag to a Presupuesto setter, most as raw text and Numero and Puntuacion through
 * readInt. Tag names match case-sensitively.
 */
package ar.com.obnevo.xml;

import android.util.Log;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLComentarios extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException,
			IOException {
		return super.parse(in, "PresupuestosDS");
	}

	@Override
	protected List<Presupuesto> readFeed(XmlPullParser parser, String root) throws XmlPullParserException, IOException{
		List<Presupuesto> entries = new ArrayList<Presupuesto>();
		parser.require(XmlPullParser.START_TAG, null, root);
		// The loop ends on the root's END_TAG because readEntry and skip each leave the parser on
		// the closing tag of the child they consumed.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Presupuestos")) {
            	Log.d("OBNEVO", name);
            	entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
		}
		return entries;
	}

	private Presupuesto readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Presupuestos");
		Presupuesto item = new Presupuesto();
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        Log.d("OBNEVO", name);
	        if (name.equals("Numero")) {
	        	// setId runs only for a positive number, but NumeroSist always gets the number as
	        	// text, so a Numero of 0 leaves the id at its default while NumeroSist becomes
	        	// "0".
	        	int id = readInt(parser);
	        	if (id > 0){ item.setId(id); }
	        	item.setNumeroSist("" + id);
	        }
	        else if (name.equals("Fecha")) {
	        	item.setFecha(readText(parser));
	        }
	        else if (name.equals("FechaVenc")) {
	        	item.setFechaVenc(readText(parser));
	        }
	        else if (name.equals("PedidoFechaInicio")) {
	        	// Both pedido dates are read only to move past them; their values are dropped.
	        	readText(parser);
	        }
	        else if (name.equals("PedidoFechaFin")) {
	        	readText(parser);	        	
	        }
	        else if (name.equals("ClieDire")) {
	        	item.setDireccion(readText(parser));
	        }
	        else if (name.equals("ClieNombre")) {
	        	item.setClieNombre(readText(parser));
	        }
	        else if (name.equals("ClieDireNume")) {
	        	item.setDireNume(readText(parser));
	        }
	        else if (name.equals("ClieDirePiso")) {
	        	item.setDirePiso(readText(parser));
	        }
	        else if (name.equals("ClieDireDpto")) {
	        	item.setDireDpto(readText(parser));
	        }
	        else if (name.equals("Localidad")) {
	        	// Localidad, Tarea, Estado and TecnicoNume keep their ids as text, each paired
	        	// with a separate name tag for display.
	        	item.setIdLocalidad(readText(parser));
	        }
	        else if (name.equals("LocalidadNombre")) {
	        	item.setNomLocalidad(readText(parser));
	        }
	        else if (name.equals("Tarea")) {
	        	item.setIdTarea(readText(parser));
	        }
	        else if (name.equals("TareaNombre")) {
	        	item.setNomTarea(readText(parser));
	        }
	        else if (name.equals("Estado")) {
	        	item.setIdEstado(readText(parser));
	        }
	        else if (name.equals("EstadoNombre")) {
	        	item.setNomEstado(readText(parser));
	        }
	        else if (name.equals("TecnicoNume")) {
	        	item.setIdTecnico(readText(parser));
	        }
	        else if (name.equals("TecnicoNombre")) {
	        	item.setNomTecnico(readText(parser));
	        }
	        else if (name.equals("Puntuacion")) {
	        	// A score of zero or below is not stored, leaving the record's default.
	        	int punt = readInt(parser);
	        	if (punt > 0){ item.setPuntuacion(punt); }	        	
	        }
	        else if (name.equals("Comentario")) {
	        	item.setComentarioPuntaje(readText(parser));
	        } else {
	        	// Unlisted tags are read and discarded.
	        	readText(parser);
	        }
		}
		return item;
	}

}

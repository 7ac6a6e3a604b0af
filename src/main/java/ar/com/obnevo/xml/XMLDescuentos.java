/*
 * Parses a DescuentosDS XML document into a list of Descuento records, one per Descuentos element,
 * logging each tag name at debug level. readFeed walks the root's children, giving Descuentos
 * elements to readEntry and skipping the rest. readEntry copies each known child into a setter,
 * keeping almost every field as text. Only TopeReintegro and ComercioTecnico go through readInt,
 * and both are stored only when positive.
 */
package ar.com.obnevo.xml;

import android.util.Log;

import ar.com.obnevo.entity.Descuento;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLDescuentos extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException,
			IOException {
		return super.parse(in, "DescuentosDS");
	}

	@Override
	protected List<Descuento> readFeed(XmlPullParser parser, String root) throws XmlPullParserException, IOException{
		List<Descuento> entries = new ArrayList<Descuento>();
		parser.require(XmlPullParser.START_TAG, null, root);
		// The loop ends on the root's END_TAG because readEntry and skip each consume a whole
		// child element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // The plural Descuentos marks a record, while the singular Descuento is one of its
            // fields, read inside readEntry.
            if (name.equals("Descuentos")) {
            	Log.d("OBNEVO", name);
            	entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
		}
		return entries;
	}

	private Descuento readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Descuentos");
		Descuento desc = new Descuento();
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        Log.d("OBNEVO", name);
	        // Numero is kept as text in NumeroSist, not parsed.
	        if (name.equals("Numero")) {
	        	desc.setNumeroSist(readText(parser));
	        }
	        else if (name.equals("FechaDesde")) {
	        	desc.setFechaDesde(readText(parser));
	        }
	        else if (name.equals("FechaHasta")) {
	        	desc.setFechaHasta(readText(parser));
	        }
	        else if (name.equals("PaginaPrincipal")) {
	        	desc.setPaginaPrincipal(readText(parser));
	        }
	        else if (name.equals("Codigo")) {
	        	desc.setCodigo(readText(parser));
	        }
	        else if (name.equals("Url")) {
	        	desc.setUrl(readText(parser));
	        }
	        else if (name.equals("Uso")) {
	        	desc.setUso(readText(parser));
	        }
	        else if (name.equals("CodigoCliente")) {
	        	desc.setCodigoCliente(readText(parser));
	        }
	        else if (name.equals("Descuento")) {
	        	// The discount value itself is stored as unparsed text.
	        	desc.setDescuento(readText(parser));
	        }
	        else if (name.equals("ComercioNombre")) {
	        	desc.setComercioNombre(readText(parser));
	        }
	        else if (name.equals("Direccion")) {
	        	desc.setDireccion(readText(parser));
	        }
	        else if (name.equals("DireccionNumero")) {
	        	desc.setDireccionNumero(readText(parser));
	        }
	        else if (name.equals("Piso")) {
	        	desc.setPiso(readText(parser));
	        }
	        else if (name.equals("Departamento")) {
	        	desc.setDepartamento(readText(parser));
	        }
	        else if (name.equals("LocalidadNombre")) {
	        	desc.setLocalidadNombre(readText(parser));
	        }
	        else if (name.equals("Telefono")) {
	        	desc.setTelefono(readText(parser));
	        }
	        else if (name.equals("Celular")) {
	        	desc.setCelular(readText(parser));
	        }
	        else if (name.equals("Mail")) {
	        	desc.setMail(readText(parser));
	        }
	        else if (name.equals("Web")) {
	        	desc.setWeb(readText(parser));
	        }
	        else if (name.equals("Foto")) {
	        	desc.setFoto(readText(parser));
	        } 
	        else if (name.equals("Estado")) {
	        	desc.setEstado(readText(parser));
	        } 
	        else if (name.equals("Respuesta")) {
	        	desc.setRespuesta(readText(parser));
	        } 
	        else if (name.equals("CantidadCupones")) {
	        	desc.setCantidadCupones(readText(parser));
	        } 
	        else if (name.equals("TopeReintegro")) {
	        	// A ceiling of zero or below is not stored, leaving the default.
	        	int tope = readInt(parser);
	        	if(tope > 0){ desc.setTopeReintegro(tope); }
	        } 
	        else if (name.equals("Accion")) {
	        	desc.setAccion(readText(parser));
	        }
	        else if (name.equals("Sugerencia")) {
	        	desc.setSugerencia(readText(parser));
	        }
	        else if (name.equals("Legal")) {
	        	desc.setLegal(readText(parser));
	        }
	        else if (name.equals("Agotado")) {
	        	desc.setAgotado(readText(parser));
	        }
	        else if (name.equals("ComercioTecnico")) {
	        	// Stored through setIstecnico only when positive, so 0 or a negative value leaves
	        	// the default.
	        	int istec = readInt(parser);
	        	if (istec > 0){ desc.setIstecnico(istec); }
	        }
	        else if (name.equals("Destino")) {
	        	// Destino is read only to move past it; its value is dropped.
	        	readText(parser);
	        }
	        else if (name.equals("Usuario")) {
	        	// Usuario fills the system user id as text.
	        	desc.setIdUsuSistema(readText(parser));
	        }
	        else {
	        	// Any other tag is read and discarded.
	        	readText(parser);
	        }
		}
		return desc;
	}
	
}

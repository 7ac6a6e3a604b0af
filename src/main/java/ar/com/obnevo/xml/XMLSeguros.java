package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Seguro;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada XML de los seguros
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y los va leyendo tag por tag a mano
//fijate como chequea usando las "tag" del XML para ir leyendo "variables" que son las que quiere transformar

public class XMLSeguros extends XMLUtils {

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"Seguros");
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Seguro> readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
		ArrayList<Seguro> entries = new ArrayList<Seguro>();

	    parser.require(XmlPullParser.START_TAG, null, tag);
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        // Starts by looking for the entry tag
	        if (name.equals("Seguro")) {
	            entries.add(readEntry(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entries;
	}

	/**
	 * All values are stored as text, with no conversion. A missing tag leaves that field at the
	 * entity's default. Unknown tags are read as text and discarded.
	 */
	private Seguro readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "Seguro");
	    Seguro entry = new Seguro();
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        if (name.equals("Numero")) {
	            entry.setId(readText(parser));
	        } else if (name.equals("Fecha")) {
	            entry.setFecha(readText(parser));
	        } else if (name.equals("Asegurado")) {
	        	entry.setAsegurado(readText(parser));
	        } else if (name.equals("Contratante")) {
	        	entry.setContratante(readText(parser));
	        } else if (name.equals("FechaDesde")) {
	        	entry.setFechadesde(readText(parser));
	        } else if (name.equals("CantidadDias")) {
	        	entry.setCantidaddias(readText(parser));
	        } else if (name.equals("Monto")) {
	        	entry.setMonto(readText(parser));
	        } else if (name.equals("IdTramiteMeCubro")) {
	        	entry.setIdtramitemecubro(readText(parser));
	        } else {
	            readText(parser);
	        }
	    }
	    return entry;
	}
	
}

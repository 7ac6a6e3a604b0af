package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Seguro;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada XML de los movimientos de seguros
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y los va leyendo tag por tag a mano
//fijate como chequea usando las "tag" del XML para ir leyendo "variables" que son las que quiere transformar

public class XMLSeguroMovimientos extends XMLUtils {

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"response");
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
	        if (name.equals("SeguroMovimiento")) {
	            entries.add(readEntry(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entries;
	}

	/**
	 * Maps the movement's lower-case tags onto Seguro setters as they stand. Unknown tags are
	 * consumed with readText and must therefore hold plain text.
	 */
	private Seguro readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "SeguroMovimiento");
	    Seguro entry = new Seguro();
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        if (name.equals("token")) {
	            // The first "token" branch catches every token tag. Because of that, the later
	            // "token" comparison is never reached.
	            entry.setId(readText(parser));
	        } else if (name.equals("documento")) {
	            entry.setFecha(readText(parser));
	        } else if (name.equals("apellido")) {
	        	entry.setAsegurado(readText(parser));
	        } else if (name.equals("estado")) {
	        	entry.setContratante(readText(parser));
	        } else if (name.equals("vig_ini")) {
	        	entry.setFechadesde(readText(parser));
	        } else if (name.equals("vig_fin")) {
	        	entry.setCantidaddias(readText(parser));
	        } else if (name.equals("precio_total")) {
	        	entry.setMonto(readText(parser));
	        } else if (name.equals("token")) {
	        	entry.setIdtramitemecubro(readText(parser));
	        } else {
	            readText(parser);
	        }
	    }
	    return entry;
	}
	
}

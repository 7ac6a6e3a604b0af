package ar.com.obnevo.xml;

import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada XML de los sorteos
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y guarda cada tag con su valor en una tabla

public class XMLSorteo extends XMLUtils {
	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"SorteosDS");
	}

	@SuppressWarnings("unchecked")
	protected Hashtable<String, String> readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
	    Hashtable<String, String> entry = new Hashtable<String, String>();

	    parser.require(XmlPullParser.START_TAG, null, tag);
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        // Starts by looking for the entry tag
	        if (name.equals("Sorteos")) {
	            entry = readEntry(parser);
	        } else {
	            skip(parser);
	        }
	    }
	    return entry;
	}

	/**
	 * Stores every child tag name with its text. A repeated tag overwrites the earlier value.
	 * Children must hold plain text, because readText is used for all of them.
	 */
	private Hashtable<String, String> readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "Sorteos");
	    Hashtable<String, String> entry = new Hashtable<String, String>();
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        
	        // Hashtable rejects null keys, so a missing or empty name is never put into the table.
	        if (name != null && !name.equalsIgnoreCase("")) {
	        	entry.put(name, readText(parser));
	        }
	        else{
	        	readText(parser);
	        }
	    }
	    return entry;
	}
}

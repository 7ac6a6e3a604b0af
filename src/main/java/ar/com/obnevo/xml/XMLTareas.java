package ar.com.obnevo.xml;

import ar.com.obnevo.entity.TiposDeTareas;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada XML de los tipos de tareas
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y los va leyendo tag por tag a mano
//fijate como chequea usando las "tag" del XML para ir leyendo "variables" que son las que quiere transformar

public class XMLTareas extends XMLUtils {

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"Tareas");
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<TiposDeTareas> readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
		ArrayList<TiposDeTareas> entries = new ArrayList<TiposDeTareas>();

		// primera opcion fija de la lista
		TiposDeTareas tarea = new TiposDeTareas();
		tarea.setId("0");
		tarea.setName("Elija un rubro");
		entries.add(tarea);

	    parser.require(XmlPullParser.START_TAG, null, tag);
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        // Starts by looking for the entry tag
	        if (name.equals("TareaTipo")) {
	            entries.add(readEntry(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entries;
	}

	/**
	 * Only Numero and Nombre are read. Any other child tag is skipped whole.
	 */
	private TiposDeTareas readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "TareaTipo");
	    TiposDeTareas entry = new TiposDeTareas();
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        if (name.equals("Numero")) {
	        	entry.setId(readText(parser));
	        } else if (name.equals("Nombre")) {
	        	entry.setName(readText(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entry;
	}
	
}

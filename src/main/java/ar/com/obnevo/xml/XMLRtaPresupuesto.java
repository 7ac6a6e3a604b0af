package ar.com.obnevo.xml;

import android.util.Log;

import ar.com.obnevo.entity.Presupuesto;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//clase creada para poder "transformar" los datos de entrada de las respusetas de los presupuestos a modo XML
//en objetos Java que se puedan utilizar desde la app como tal, recibe los datos a traves de la clase padre
//y los va leyendo tag por tag a mano
//fijate como chequea usando las "tag" del XML para ir leyendo "variables" que son las que quiere transformar

public class XMLRtaPresupuesto extends XMLUtils{

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"Usuarios");
	}

	/**
	 * Returns a single budget, never a list. If there are several "Usuario" tags, the last one
	 * wins. With none, the result is a fresh, empty Presupuesto.
	 */
	protected Presupuesto readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
	    Presupuesto entry = new Presupuesto();

	    parser.require(XmlPullParser.START_TAG, null, tag);
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        // Starts by looking for the entry tag
	        if (name.equals("Usuario")) {
	        	Log.d("OBNEVO",name);
	            entry = readEntry(parser);
	        } else {
	            skip(parser);
	        }
	    }
	    return entry;
	}

	/**
	 * Reads the answer to a budget from a "Usuario" element. "Respuesta" becomes the state id.
	 */
	private Presupuesto readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, null, "Usuario");
	    Presupuesto entry = new Presupuesto();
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
			} else if (name.equals("Respuesta")) {
	        	entry.setIdEstado(readText(parser));
	        } else if (name.equals("Estado")) {
	        	entry.setNomEstado(readText(parser));
	        } else if (name.equals("EstadoNombre")) {
	        	entry.setNomEstado(readText(parser));
	        } else {
	        	readText(parser);
	        }
	    }
	    return entry;
	}
	
}

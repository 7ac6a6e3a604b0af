/*
 * Parses a Notificaciones XML document into an ArrayList of Notificacion objects, one per
 * Notificacion element. readFeed walks the root's children and gives Notificacion elements to
 * readEntry. readEntry matches child tags after lowercasing, stores ids and flags through readInt
 * only when positive, Base64-decodes the title, subtitle and description, and collects image
 * strings into the item's list in document order.
 */
package ar.com.obnevo.xml;

import android.util.Base64;

import ar.com.obnevo.entity.Notificacion;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLNotificacion extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException, IOException {
		return super.parse(in, "Notificaciones");
	}

	@Override
	protected ArrayList<Notificacion> readFeed(XmlPullParser parser, String root)
			throws XmlPullParserException, IOException {
		ArrayList<Notificacion> notificaciones = new ArrayList<Notificacion>();
		parser.require(XmlPullParser.START_TAG, null, root);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Notificacion")) {
            	notificaciones.add(readEntry(parser));
            } else {
                skip(parser);
            }
		}
		return notificaciones;
	}

	private Notificacion readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Notificacion");
        
        Notificacion item = new Notificacion();
        // Created up front so every item has a non-null, possibly empty, image list to append to.
        item.setImagenes(new ArrayList<String>());
        
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            // Lowercasing makes matching case-insensitive, so Titulo and TITULO are both handled.
            String name = parser.getName().toLowerCase();
            if (name.equals("id")) {
				int id = readInt(parser);
				if (id > 0) item.setId(id);
			}
            else if (name.equals("titulo")) {
            	// Empty text leaves the title unset; otherwise the Base64 text is decoded and the
            	// bytes become a String in the platform default charset.
            	String result = readText(parser);
            	if (result != null && !result.equalsIgnoreCase("")){
            		byte[] decodedBytes = Base64.decode(result.getBytes(), Base64.DEFAULT);
                	item.setTitulo(new String(decodedBytes));
            	}
            }
            else if (name.equals("subtitulo")) {
            	String result = readText(parser);
            	if (result != null && !result.equalsIgnoreCase("")){
            		byte[] decodedBytes = Base64.decode(result.getBytes(), Base64.DEFAULT);
                	item.setSubtitulo(new String(decodedBytes));
            	}
            }
            else if (name.equals("descripcion")) {
            	String result = readText(parser);
            	if (result != null && !result.equalsIgnoreCase("")){
            		byte[] decodedBytes = Base64.decode(result.getBytes(), Base64.DEFAULT);
                	item.setDescripcion(new String(decodedBytes));
            	}
            }
            else if (name.equals("notifcategoria_id")) {
        		// Category, state, read and deleted values are stored only when positive, so 0
        		// leaves each at its default.
        		int idCat = readInt(parser);
				if (idCat > 0) item.setNotifcategoria_id(idCat);
			}
            else if (name.equals("link")) {
            	item.setLink(readText(parser));
			}
            else if (name.equals("estado_id")) {
        		int idEstado = readInt(parser);
				if (idEstado > 0) item.setEstado_id(idEstado);
			}
            else if (name.equals("leida")) {
				int leida = readInt(parser);
				if (leida > 0) item.setLeida(leida);
			}            
            else if (name.equals("eliminada")) {
				int eliminada = readInt(parser);
				if (eliminada > 0) item.setEliminada(eliminada);
			}
            else if (name.equals("imagen")) {
				// Images are appended in the order their tags appear, skipping empty ones: with
				// imagen and imagen3 filled and imagen2 empty, the list holds two entries and
				// imagen3 sits at index 1.
				String result = readText(parser);
				if (result != null && !result.equalsIgnoreCase("")) item.getImagenes().add(result);
			}
            else if (name.equals("imagen2")) {
            	String result = readText(parser);
				if (result != null && !result.equalsIgnoreCase("")) item.getImagenes().add(result);
			}
            else if (name.equals("imagen3")) {
            	String result = readText(parser);
				if (result != null && !result.equalsIgnoreCase("")) item.getImagenes().add(result);
			}
            else if (name.equals("imagen4")) {
            	String result = readText(parser);
				if (result != null && !result.equalsIgnoreCase("")) item.getImagenes().add(result);
			}
            else {
            	// Unknown tags are read and discarded.
            	readText(parser);
            }
        }
        return item;
	}

}

/*
 * Parses a Resumen XML document into an ArrayList of Pago records, one per Pago element, keeping
 * every field, the amount included, as the raw text of its tag. Tag names match case-sensitively.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Pago;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLPagos extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException,
			IOException {
		return super.parse(in, "Resumen");
	}

	@Override
	protected ArrayList<Pago> readFeed(XmlPullParser parser, String root)
			throws XmlPullParserException, IOException {
		ArrayList<Pago> entries = new ArrayList<Pago>();
		parser.require(XmlPullParser.START_TAG, null, root);
		// The loop ends on the root's END_TAG because readEntry and skip each consume a whole
		// child element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Pago")) {
            	entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
		}
		return entries;
	}

	private Pago readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Pago");
		Pago pago = new Pago();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Numero becomes the id as text, not through readInt, so no positive check applies.
            if (name.equals("Numero")) {
            	pago.setId(readText(parser));
            }
            else if (name.equals("Fecha")) {
            	pago.setFecha(readText(parser));
            }
            else if (name.equals("Detalle")) {
            	pago.setDetalle(readText(parser));
            }
            else if (name.equals("Importe")) {
            	// The amount stays unparsed text.
            	pago.setImporte(readText(parser));
            }
            else if (name.equals("Estado")) {
            	pago.setEstado(readText(parser));
            }
            else if (name.equals("Respuesta")) {
            	pago.setRespuesta(readText(parser));
            } 
            else {
            	// Other child tags are read and discarded.
            	readText(parser);
            }
		}
		return pago;
	}

}

/*
 * Parses a Categorias XML document into a list of CategoriaNotif items. readFeed receives the root
 * name, walks the root's children and hands each Categoria element to readEntry and every other
 * element to skip. readEntry fills one item from the child tags of its element.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.CategoriaNotif;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLCategoriaNotif extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException,
			IOException {
		return super.parse(in, "Categorias");
	}

	@Override
	protected List<CategoriaNotif> readFeed(XmlPullParser parser, String root) throws XmlPullParserException, IOException{
		List<CategoriaNotif> entries = new ArrayList<CategoriaNotif>();

		parser.require(XmlPullParser.START_TAG, null, root);
		// The loop ends at the first END_TAG seen at this level, which is the root's closing tag
		// only because readEntry and skip each consume a whole child element.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Categoria")) {
				entries.add(readEntry(parser));
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	private CategoriaNotif readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Categoria");
		CategoriaNotif item = new CategoriaNotif();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Child names are lowercased, so Id, ID and id all match here, while readFeed matches
			// Categoria case-sensitively.
			String name = parser.getName().toLowerCase();
			if (name.equals("id")) {
				int codigo = readInt(parser);
				// Only positive values are stored; zero or a negative value leaves the item's
				// default.
				if (codigo > 0) item.setCodigo(codigo);
			} else if (name.equals("modificado")) {
				int modificado = readInt(parser);			
				if (modificado > 0) item.setModificado(modificado);
			} else if (name.equals("nombre")) {
				item.setNombre(readText(parser));
			} else if (name.equals("descripcion")) {
				item.setDescripcion(readText(parser));
			} else if (name.equals("icono")) {
				item.setIcono(readText(parser));
			} else {
				// Unknown fields are read and dropped so the loop moves past them.
				readText(parser);
			}
		}
		return item;
	}
	
}

/*
 * Turns a province XML list into Provincia objects: parse passes the root tag "Provincias" to the
 * inherited parse overload, and readFeed builds one Provincia for each Provincia child through
 * readEntry.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.Provincia;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLProvincia extends XMLUtils{

	public Object parse(InputStream is) throws XmlPullParserException, IOException {
		return parse(is,"Provincias");
	}

	/**
	 * Returns an empty list when the root has no Provincia children; other children are passed to
	 * skip so they are not read as entries.
	 */
	protected List<Provincia> readFeed(XmlPullParser parser,String tag) throws XmlPullParserException, IOException {
	    List<Provincia> entries = new ArrayList<Provincia>();

	    parser.require(XmlPullParser.START_TAG, null, tag);
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        // Starts by looking for the entry tag
	        if (name.equals("Provincia")) {
	            entries.add(readEntry(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entries;
	}

	/**
	 * Numero, Nombre and Codigo are kept as text. Any other child tag is skipped whole.
	 */
	private Provincia readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // Unlike the budget parser, Numero is stored as text with no positive check, so a 0 or a
	    // non-numeric value is kept as given.
	    parser.require(XmlPullParser.START_TAG, null, "Provincia");
	    Provincia entry = new Provincia();
	    while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        String name = parser.getName();
	        if (name.equals("Numero")) {
	        	entry.setId(readText(parser));
	        } else if (name.equals("Nombre")) {
	        	entry.setName(readText(parser));
	        } else if (name.equals("Codigo")) {
	        	entry.setCodigo(readText(parser));
	        } else {
	            skip(parser);
	        }
	    }
	    return entry;
	}
}

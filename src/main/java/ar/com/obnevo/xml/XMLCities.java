/*
 * Parses a Localidades XML document into a list of City entries, each Localidad element giving one
 * City from its Numero and Nombre children, behind a fixed placeholder entry.
 */
package ar.com.obnevo.xml;

import ar.com.obnevo.entity.City;
import ar.com.obnevo.utils.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLCities extends XMLUtils {

	public Object parse(InputStream in) throws XmlPullParserException,
			IOException {
		return super.parse(in, "Localidades");
	}

	@Override
	protected List<City> readFeed(XmlPullParser parser, String root)
			throws XmlPullParserException, IOException {
		List<City> entries = new ArrayList<City>();
		// A placeholder with id "0" always sits at index 0, so real cities start at index 1; two
		// Localidad elements give a list of three, and a document with none still gives one entry.
		City city = new City();
		city.setId("0");
		city.setName("Elija una localidad");
		entries.add(city);
		
		parser.require(XmlPullParser.START_TAG, null, root);
		// Stops at the root's END_TAG, relying on readEntry and skip to consume each child element
		// fully.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Localidad")) {
            	entries.add(readEntry(parser));
            } else {
                skip(parser);
            }
		}
		return entries;
	}

	private City readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "Localidad");
		City city = new City();
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        // Tag names match case-sensitively here, and the id stays text rather than going
	        // through readInt.
	        String name = parser.getName();
	        if (name.equals("Numero")) {
	        	city.setId(readText(parser));
	        }
	        else if (name.equals("Nombre")) {
	        	city.setName(readText(parser));
	        }
	        else {
	        	// Other child elements are read and discarded.
	        	readText(parser);
	        }
		}
		return city;
	}

}

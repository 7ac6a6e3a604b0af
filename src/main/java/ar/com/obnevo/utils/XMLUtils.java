package ar.com.obnevo.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the xml/XML* parsers: opens the reply, moves to its root tag and hands it to readFeed.
 */
public abstract class XMLUtils {

	/**
	 * in is always closed, even when parsing throws. nextTag() moves to the root start tag, which
	 * is where readFeed begins.
	 */
	public Object parse(InputStream in, String rootTag) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect it from the document.
			parser.setInput(in, null);
			parser.nextTag();
			return readFeed(parser, rootTag);
		} finally {
			in.close();
		}
	}

	protected abstract Object readFeed(XmlPullParser parser, String tag) throws XmlPullParserException, IOException;

	/** Text of the current element ("" when empty); leaves the parser on its end tag. */
	protected String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
		// On an empty element, next() lands on END_TAG, so the parser is already on the end tag
		// and needs no nextTag().
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/** 0 when the element is empty or not a whole number. */
	protected int readInt(XmlPullParser parser) throws XmlPullParserException, IOException {
		try {
			// The text is trimmed first, so " 12 " gives 12. "12.5" and "" both give 0, which
			// cannot be told apart from a real 0.
			return Integer.parseInt(readText(parser).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** null when the element is empty or not a number. */
	protected Double readDouble(XmlPullParser parser) throws XmlPullParserException, IOException {
		try {
			// Returns null rather than 0 so callers can tell a missing value from 0.0.
			return Double.valueOf(readText(parser).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Must start on a START_TAG. depth counts nested elements: for <a><b/></a> it goes 1, 2, 1, 0
	 * and stops on </a>, leaving the parser on the skipped element's end tag.
	 */
	protected void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}

package com.mimeren.dpaylib.ten;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a flat XML reply into element name -> text.
 */
public class XmlUtil {

	public static class ParseException extends Exception {
		public ParseException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Only elements without child elements are kept; their text is trimmed.
	 */
	public static HashMap<String, String> parse(String xml) throws ParseException {
		HashMap<String, String> values = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Text of the innermost open element; null once a child has closed inside it.
			StringBuilder text = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
					event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					text = new StringBuilder();
				} else if (event == XmlPullParser.TEXT && text != null) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					if (text != null) {
						values.put(parser.getName(), text.toString().trim());
					}
					text = null;
				}
			}
		} catch (XmlPullParserException e) {
			throw new ParseException(e);
		} catch (IOException e) {
			throw new ParseException(e);
		}
		return values;
	}
}

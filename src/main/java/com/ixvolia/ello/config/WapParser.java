/*
 * Reads a WAP provisioning XML stream with a pull parser and flattens its nested characteristic
 * and parm elements into a list of key/value Settings. Keys are dotted paths made from the type
 * attribute of each enclosing characteristic followed by the parm name. APPLICATION
 * characteristics instead get a prefix of their type plus their AppRef value. Each parse method
 * starts on its own start tag and returns after consuming its end tag; elements with any other
 * name are skipped whole, together with their children.
 */
package com.ixvolia.ello.config;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.selnevan.ello.activation.Log2.Logger;

/**
 * Parse an incoming WAP xml file into a key value store
 * 
 * 
 */
public class WapParser {

	// We don't use namespaces
	private static final String namespace = null;

	/**
	 * key is mutable because parseApplication adds its prefix after the settings are collected;
	 * the private constructor means only the parser creates instances.
	 */
	public static class Setting {
		public String key;
		public String value;

		@Override
		public String toString() {
			return "key=" + key + "  value=" + value;
		}

		private Setting(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * The stream is closed even when parsing throws. A null encoding lets the parser detect it,
	 * and nextTag moves to the root element, which must be wap-provisioningdoc or parseDocument
	 * throws.
	 */
	public List<Setting> parse(InputStream in) throws XmlPullParserException, IOException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			return parseDocument(parser);
		} finally {
			in.close();
		}
	}

	private List<Setting> parseDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<Setting> entries = new ArrayList<>();

		parser.require(XmlPullParser.START_TAG, namespace, "wap-provisioningdoc");
		// Child elements are consumed completely by the methods called below, so the first END_TAG
		// seen at this level belongs to the root.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("characteristic")) {
				if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
					entries.addAll(parseApplication(parser, null));
				} else {
					entries.addAll(parseCharacteristic(parser, null));
				}
			} else {
				skipElement(parser);
			}
		}
		return entries;
	}

	private List<Setting> parseCharacteristic(XmlPullParser parser, String prependKey)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "characteristic");
		String type = null;
		List<Setting> result = new ArrayList<>();
		if (TextUtils.isEmpty(prependKey)) {
			type = parser.getAttributeValue(null, "type");
		} else {
			// For example, type "B" inside type "A" gives the prefix "A.B", and a parm named "x"
			// inside it becomes "A.B.x".
			type = prependKey + "." + parser.getAttributeValue(null, "type");
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("parm")) {
				Setting pair = parseParm(parser, type);
				result.add(pair);
			} else if (name.equals("characteristic")) {

				if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
					result.addAll(parseApplication(parser, type));
				} else {
					result.addAll(parseCharacteristic(parser, type));
				}
			} else {
				skipElement(parser);
			}
		}
		return result;
	}

	private List<Setting> parseApplication(XmlPullParser parser, String prependKey)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, namespace, "characteristic");
		String type = null;
		List<Setting> result = new ArrayList<>();
		if (TextUtils.isEmpty(prependKey)) {
			type = parser.getAttributeValue(null, "type");
		} else {
			type = prependKey + "." + parser.getAttributeValue(null, "type");
		}
		String appid = null;
		// Parms and nested characteristics inside an application get no prefix here. AppID and
		// Name are dropped and AppRef is kept for the prefix.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("parm")) {
				Setting pair = parseParm(parser, null);
				// ignore AppID and Name
				if ("AppID".equals(pair.key)) {
					continue;
				} else if ("Name".equals(pair.key)) {
					continue;
				} else if ("AppRef".equals(pair.key)) {
					appid = pair.value;
					continue;
				}

				result.add(pair);
			} else if (name.equals("characteristic")) {
				if ("APPLICATION".equals(parser.getAttributeValue(null, "type"))) {
					// Nested children get a null prefix so they receive only the application
					// prefix below, and receive it once.
					result.addAll(parseApplication(parser, null));
				} else {
					result.addAll(parseCharacteristic(parser, null));
				}
			} else {
				skipElement(parser);
			}
		}

		// For example, type "APPLICATION" with AppRef "r1" and parm "Port" gives
		// "APPLICATION.r1.Port". Without an AppRef the key reads "APPLICATION.null.Port".
		String prepend = type + "." + appid + ".";
		for (Setting s : result) {
			s.key = prepend + s.key;
		}
		return result;
	}

	private Setting parseParm(XmlPullParser parser, String prependKey) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "parm");
		String name = parser.getAttributeValue(null, "name");
		String value = parser.getAttributeValue(null, "value");
		// A parm must be empty. nextTag throws XmlPullParserException if a child element or
		// non-whitespace text comes before the end tag.
		parser.nextTag();
		parser.require(XmlPullParser.END_TAG, namespace, "parm");
		if (!TextUtils.isEmpty(prependKey)) {
			name = prependKey + "." + name;
		}
		return new Setting(name, value);
	}

	/**
	 * Tracks nesting depth from the current start tag and returns just after the matching end tag.
	 * It throws if it is not called on a start tag.
	 */
	private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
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
			default:
				break;
			}
		}
	}

	// for debugging purposes.. log all our settings
	public static void logAll(List<Setting> list, String tag) {
		// Every key and value is logged at debug level.
		for (Setting s : list) {
			Logger.debug(tag, s.key + " = " + s.value);
		}
	}
}

/*
 * parse reads the pull events in one pass, tracking whether it is inside a set through setName and
 * setValue, and returns entries in document order. write goes the other way with the serializer,
 * emitting a typed tag per value and sorting by key. The two are not inverses: parse yields only
 * strings, so writing its result back gives only string entries.
 */
package com.ixvolia.ello.config.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Settings as an XML file in the form of a shared-preferences file:
 * {@code <map><string name="k">v</string><int name="k" value="1"/><set name="k"><string>a</string></set></map>}.
 * parse gives every value as text (a set as its items joined by ","), ready for the validators.
 */
public class ConfigXmlFile {

    public static Map<String, String> parse(InputStream inputStream) throws XmlPullParserException, IOException {
        Map<String, String> result = new LinkedHashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "UTF-8");
        String setName = null;
        StringBuilder setValue = null;
        // One pass over the pull events; text and end events outside a set are skipped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                String name = parser.getAttributeValue(null, "name");
                // A set tag opens a fresh buffer under its name; the strings inside it have no
                // name attribute.
                if ("set".equals(tag)) {
                    setName = name;
                    setValue = new StringBuilder();
                } else if ("string".equals(tag)) {
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop's next step moves past it.
                    String text = parser.nextText();
                    // A nameless string inside a set is appended. For example, items a and b in
                    // set "k" give "k" → "a,b"; a nameless string outside a set is dropped.
                    if (setName != null && name == null) {
                        if (setValue.length() > 0) setValue.append(',');
                        setValue.append(text);
                    } else if (name != null) {
                        result.put(name, text);
                    }
                } else if (name != null && !"map".equals(tag)) {
                    result.put(name, parser.getAttributeValue(null, "value"));
                }
            } else if (event == XmlPullParser.END_TAG && "set".equals(parser.getName()) && setName != null) {
                result.put(setName, setValue.toString());
                setName = null;
            }
        }
        return result;
    }

    public static void write(Map<String, ?> values, OutputStream outputStream) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outputStream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "map");
        // The TreeMap orders keys so the file comes out the same for equal maps; null values are
        // left out entirely.
        for (Map.Entry<String, ?> entry : new TreeMap<>(values).entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            if (value instanceof Set) {
                serializer.startTag(null, "set").attribute(null, "name", entry.getKey());
                for (Object item : (Set<?>) value) {
                    serializer.startTag(null, "string").text(String.valueOf(item)).endTag(null, "string");
                }
                serializer.endTag(null, "set");
            } else if (value instanceof String) {
                serializer.startTag(null, "string").attribute(null, "name", entry.getKey())
                        .text((String) value).endTag(null, "string");
            } else {
                // Boolean maps to boolean, Integer to int, Long to long, and every other type
                // falls to the float tag, with String.valueOf as the value text.
                String tag = value instanceof Boolean ? "boolean" : value instanceof Integer ? "int"
                        : value instanceof Long ? "long" : "float";
                serializer.startTag(null, tag).attribute(null, "name", entry.getKey())
                        .attribute(null, "value", String.valueOf(value)).endTag(null, tag);
            }
        }
        serializer.endTag(null, "map");
        serializer.endDocument();
        // Flushed but not closed: the caller owns the stream and closes it.
        outputStream.flush();
    }
}

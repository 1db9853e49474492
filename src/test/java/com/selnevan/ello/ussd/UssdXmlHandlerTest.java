/*
 * Parses two USSD response documents with a plain SAX reader and UssdXmlHandler, and checks that
 * ussd-string and error-code land in the matching UssdResponse fields while the absent one stays
 * null.
 */
package com.selnevan.ello.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** The USSD answer read the way activation's XmlParser reads it (a plain SAX reader). */
@RunWith(RobolectricTestRunner.class)
public class UssdXmlHandlerTest {

    /**
     * A new reader and handler for each call, so nothing from one document reaches the next;
     * getResponse is read only after parse has consumed the whole string.
     */
    private static UssdResponse parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        UssdXmlHandler handler = new UssdXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler.getResponse();
    }

    @Test
    public void answerAndErrorAreRead() throws Exception {
        UssdResponse answer = parse("<?xml version=\"1.0\"?><ussd-data><language>en</language>"
                + "<ussd-string>Balance: 10.00</ussd-string></ussd-data>");
        assertEquals("Balance: 10.00", answer.getUssdString());
        assertNull(answer.getErrorCode());

        UssdResponse error = parse("<ussd-data><error-code>1</error-code></ussd-data>");
        assertEquals("1", error.getErrorCode());
        assertNull(error.getUssdString());
    }
}

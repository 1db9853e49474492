/*
 * Builds a UssdResponse from a USSD XML reply with SAX callbacks. startDocument creates the
 * response, each startElement starts a fresh text buffer, characters appends to it, and endElement
 * copies the buffer into the ussd-string or error-code field. getResponse returns null until
 * parsing has begun.
 */
package com.selnevan.ello.ussd;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.selnevan.ello.activation.Log2.Logger2;

public class UssdXmlHandler extends DefaultHandler {
    private UssdResponse response;
    private StringBuilder textBuffer;

    public UssdResponse getResponse() {
        return response;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String read = new String(ch, start, length);
        textBuffer.append(read);
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // Elements are matched by qualified name, and any other element's text is discarded.
        if (name.equals("ussd-string")) {
            Logger2.info(TAG, "Inside endElement ussd-string: " + textBuffer.toString());
            response.setUssdString(textBuffer.toString());
        } else if (name.equals("error-code")) {
            Logger2.info(TAG, "Inside endElement error-code: " + textBuffer.toString());
            response.setErrorCode(textBuffer.toString());
        }

    }

    @Override
    public void startDocument() throws SAXException {
        response = new UssdResponse();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        // The buffer is replaced on every element start, so only text after the last opened
        // element reaches endElement.
        textBuffer = new StringBuilder();
    }

    private final static String TAG = "SmartChat:USSDXmlHandler";
}

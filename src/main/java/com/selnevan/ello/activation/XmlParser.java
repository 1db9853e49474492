/*
 * Parses an XML stream with SAX into a result object. Each method creates a parser, turns off
 * external general and parameter entities, attaches a fresh content handler, parses the whole
 * stream, closes it and returns what the handler collected. The configuration parser turns on
 * namespace awareness, and the USSD parser leaves the factory's default.
 */
package com.selnevan.ello.activation;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ussd.UssdResponse;
import com.selnevan.ello.ussd.UssdXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlParser {
	public static ConfigurationDetails parseConfigurationXml(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {

		Log2.debug("SmartChat:XmlParser", "Enter parseConfigurationXml");

		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The handler matches local names, which a parser gives only with namespaces on (Android's default).
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ConfigurationXmlHandler configXmlHandler = new ConfigurationXmlHandler();
		xr.setContentHandler(configXmlHandler);
		// The stream is closed only after parsing succeeds. If the parse throws, the exception
		// propagates and the caller still owns the stream.
		xr.parse(new InputSource(in));
		in.close();
		// The handler is read only after parse returns, when every element has been seen.
		ConfigurationDetails output = configXmlHandler.getConfiguration();

		return output;
	}

	public static UssdResponse parseUssdResponseXml(InputStream in)
			throws ParserConfigurationException, SAXException, IOException {

		Log2.debug("SmartChat:XmlParser", "Enter parseUSSDResponseXml");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// No namespace-awareness setting is applied here, so the handler gets whatever names the
		// default factory reports.
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		UssdXmlHandler ussdXmlHandler = new UssdXmlHandler();
		xr.setContentHandler(ussdXmlHandler);
		xr.parse(new InputSource(in));
		// As with the configuration parser, a parse exception skips this close and the stream
		// stays open for the caller.
		in.close();
		UssdResponse output = ussdXmlHandler.getResponse();

		return output;
	}
}

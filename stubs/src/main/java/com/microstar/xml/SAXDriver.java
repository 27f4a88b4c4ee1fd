/*
 * Stand-in for the SAX1 driver of an XML parser library that no registry serves: a SAX1
 * org.xml.sax.Parser that hands all work to the JDK's SAX parser.
 */
package com.microstar.xml;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

public class SAXDriver implements Parser {

	private final Parser parser;

	public SAXDriver() {
		try {
			parser = SAXParserFactory.newInstance().newSAXParser().getParser();
		} catch (Exception e) {
			throw new IllegalStateException("No SAX parser", e);
		}
	}

	public void setLocale(Locale locale) throws SAXException {
		parser.setLocale(locale);
	}

	public void setEntityResolver(EntityResolver resolver) {
		parser.setEntityResolver(resolver);
	}

	public void setDTDHandler(DTDHandler handler) {
		parser.setDTDHandler(handler);
	}

	public void setDocumentHandler(DocumentHandler handler) {
		parser.setDocumentHandler(handler);
	}

	public void setErrorHandler(ErrorHandler handler) {
		parser.setErrorHandler(handler);
	}

	public void parse(InputSource source) throws SAXException, IOException {
		parser.parse(source);
	}

	public void parse(String systemId) throws SAXException, IOException {
		parser.parse(systemId);
	}
}

/*
 * Stand-in for the SAX1 driver of an XML parser library that no registry serves: a SAX1
 * org.xml.sax.Parser that hands all work to the JDK's SAX parser.
 */
package com.microstar.xml;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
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

	/**
	 * The JDK's parser splits a text at each entity or character reference; the handler gets each
	 * run of text between two tags in one characters() call.
	 */
	public void setDocumentHandler(final DocumentHandler handler) {
		parser.setDocumentHandler(new DocumentHandler() {
			private final StringBuilder text = new StringBuilder();

			private void flush() throws SAXException {
				if (text.length() > 0) {
					char[] chars = text.toString().toCharArray();
					text.setLength(0);
					handler.characters(chars, 0, chars.length);
				}
			}

			public void setDocumentLocator(Locator locator) {
				handler.setDocumentLocator(locator);
			}

			public void startDocument() throws SAXException {
				handler.startDocument();
			}

			public void endDocument() throws SAXException {
				flush();
				handler.endDocument();
			}

			public void startElement(String name, AttributeList attributes) throws SAXException {
				flush();
				handler.startElement(name, attributes);
			}

			public void endElement(String name) throws SAXException {
				flush();
				handler.endElement(name);
			}

			public void characters(char[] chars, int start, int length) {
				text.append(chars, start, length);
			}

			public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
				flush();
				handler.ignorableWhitespace(chars, start, length);
			}

			public void processingInstruction(String target, String data) throws SAXException {
				flush();
				handler.processingInstruction(target, data);
			}
		});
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

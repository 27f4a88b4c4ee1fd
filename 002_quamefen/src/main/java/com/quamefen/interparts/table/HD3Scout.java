/*
 * Finds the widest image named in a hotspot document. getImageURL runs a scout on its own thread,
 * which parses the document through the XMLWrapper SAX parser with the scout as handler. The
 * caller polls every 200 ms until that thread ends. startElement records every img element's name
 * and size. Each definition element re-picks the widest image recorded so far into imageURL. The
 * other handler methods are empty.
 */
package com.quamefen.interparts.table;

import com.quamefen.xml.XMLWrapper;

import java.awt.Dimension;
import java.net.URL;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * An instance of this class goes through a ubigraph hotspot document,
 * collects all img links with their dimensions and keeps the link of the
 * widest image. Answers with it when getImageURL is called.
 */
public class HD3Scout implements DocumentHandler, Runnable {
	private URL hd3URL = null;
	private String imageURL = null;

	/**
	 * Parallel vectors: index i in both describes the same img element.
	 */
	private Vector imageURLs = new Vector(4);
	private Vector imageDimensions = new Vector(4);

	/**
	 * Do nothing.
	 * 
	 * @see org.xml.sax.DocumentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#endElement(java.lang.String)
	 */
	public void endElement(String name) throws SAXException {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#setDocumentLocator(Locator)
	 */
	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * Do nothing
	 * 
	 * @see org.xml.sax.DocumentHandler#processingInstruction(java.lang.String,
	 *      java.lang.String)
	 */
	public void processingInstruction(String target, String data)
		throws SAXException {
	}

	/**
	 * Handles start elements of the SAX document parsing of an HD3 file. Collects
	 * every img found; on a definition element picks the widest image so far.
	 * 
	 * @see org.xml.sax.DocumentHandler#startElement(java.lang.String,
	 *      org.xml.sax.AttributeList)
	 */
	public void startElement(String name, AttributeList atts) throws SAXException {
		if (name.equals("img")) {
			// A missing or non-numeric width or height throws NumberFormatException. run catches
			// it and prints it, which ends the parse with whatever was picked so far.
			int width = new Integer(atts.getValue("width")).intValue();
			int height = new Integer(atts.getValue("height")).intValue();
			imageURLs.addElement(atts.getValue("name"));
			imageDimensions.addElement(new Dimension(width, height));
		} else if (
			name.equals("definition") && (imageDimensions.size() > 0)) {
			// The strict > keeps the first of equally wide images, so widths 300, 500, 500 pick
			// the second; height plays no part.
			int biggest = -2;
			for (int i = 0; i < imageDimensions.size(); i++) {
				Dimension d = (Dimension) imageDimensions.elementAt(i);
				if (d.width > biggest) {
					biggest = d.width;
					imageURL = (String) imageURLs.elementAt(i);
				}
			}
		}
	}

	/**
	 * Run the instance. Parse the document and put the url of the widest
	 * image in local variable imageURL.
	 */
	public void run() {
		try {
			// On failure imageURL keeps its last choice, or stays null if no definition followed
			// an img.
			XMLWrapper.getDefaultXMLWrapper().parseFile(hd3URL, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialise this instance w/ the given HD3 url.
	 * 
	 * @param hd3URL the url to a ubigraph hotspot document.
	 */
	public HD3Scout(URL hd3URL) {
		super();

		this.hd3URL = hd3URL;
	}

	/**
	 * Answer wether a biggest image for the given image url could be found.
	 * 
	 * @param hd3URL the url to a ubigraph hotspot document (*.hd3).
	 * @return a pointer to a biggest available image in the found hd3 file or null if
	 *   none could be found.
	 */
	public static String getImageURL(URL hd3URL) {
		HD3Scout hd3Scout = new HD3Scout(hd3URL);
		Thread t = new Thread(hd3Scout);
		t.start();

		// Blocks the caller until parsing ends, up to 200 ms longer; an interruption is printed
		// and the wait continues.
		while (t.isAlive()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		// null when no definition element followed any img element.
		return hd3Scout.imageURL;
	}
}

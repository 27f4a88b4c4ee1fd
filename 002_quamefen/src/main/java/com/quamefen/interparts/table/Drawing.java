/*
 * Holds one referenceable drawing: a required id, a type, and anchors per language and country
 * kept in a LanguageData. The MIME type is derived lazily from the first requested locale's anchor
 * href plus the type, then cached.
 */
package com.quamefen.interparts.table;

import com.quamefen.util.LanguageData;
import com.quamefen.util.Toolbox;

/**
 * This Class contains information about one drawing which can be referenced.
 */
public class Drawing {
	private String drawingID;
	private String type;
	private String mimeType = null;
	private LanguageData anchors = null;

	/**
	 * Inits a new Drawing with the id as given
	 */
	public Drawing(String drawingID, String beType) throws IllegalArgumentException {
		// A null or empty id is rejected, so every constructed Drawing has an id.
		if (drawingID != null && !drawingID.equals("")) {
			this.drawingID = drawingID;
			this.type = beType;
		} else {
			throw new IllegalArgumentException("Must not create Hotspot w/o id");
		}
	}

	/**
	 * Return the drawing id of this Drawing
	 */
	public String getDrawingID() {
		return drawingID;
	}

	public String getMIMEType(String lang, String country) {
		// Cached on the first call, so later calls with another language return the first result.
		// getA needs at least one prior addA.
		if (mimeType == null) {
			this.mimeType = 
				Toolbox.guessMIMEType(getA(lang, country).getHref(), type);
		}
		return mimeType;
	}

	/**
	 * Add an anchor to this Drawing obj with the given parameters
	 */
	public void addA(String lang, String country, String href, String label) {
		// Created on the first addA; getA and toString dereference it, so they expect an anchor to
		// have been added.
		if (anchors == null)
			anchors = new LanguageData();
		anchors.addEntry(lang, country, new Anchor(href, label));
	}

	/**
	 * Return the anchor for the given language
	 */
	public Anchor getA(String lang, String country) {
		return (Anchor) anchors.getUserObject(lang, country);
	}

	/**
	 * @return a String representation
	 */
	public String toString() {
		StringBuffer str = new StringBuffer("Hotspot[id=");

		str.append(drawingID).append(",a=").append(anchors.toString()).append("]");

		return str.toString();
	}

	/**
	 * @return true if this Drawing is equal to the given other
	 */
	public boolean equals(Drawing other) {
		// The parameter type is Drawing, so this overloads rather than overrides Object.equals;
		// collection lookups through equals(Object) use identity.
		if (other == null)
			return false;
		if (drawingID == null) {
			if (other.getDrawingID() == null) {
				System.out.println("Comparing Hotspots w/ ids == null: assuming equal");
				return true;
			} else {
				return false;
			}
		} else {
			return drawingID.equals(other.getDrawingID());
		}
	}
}

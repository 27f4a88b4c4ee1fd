/*
 * Holds one external link of a part. The id, context id and type are fixed at construction, and
 * anchors per language and country are added through addA.
 */
package com.quamefen.interparts.table;

import com.quamefen.util.LanguageData;

/**
 * This Class contains info about one external link for a part.
 */
public class Extlink {
	private String type;
	private String id, contextID;
	private LanguageData anchors = null;

	/**
	 * Constructs a new Extlink object
	 */
	public Extlink(String id, String contextID, String type) {
		this.id = id;
		this.contextID = contextID;
		this.type = type;
	}

	/**
	 * Adds a new anchor for the specified language
	 */
	public void addA(String lang, String country, String href, String label) {
		// Created on the first addA, so getA returns null until then.
		if (anchors == null)
			anchors = new LanguageData();
		anchors.addEntry(lang, country, new Anchor(href, label));
	}

	/**
	 * Returns the anchors for this link (all languages)
	 */
	public LanguageData getA() {
		return anchors;
	}

	/**
	 * Return the contextID of this link
	 */
	public String getContextID() {
		return contextID;
	}

	/**
	 * Return the id of this link
	 */
	public String getID() {
		return id;
	}

	/**
	 * Returns the type of this link
	 */
	public String getType() {
		return type;
	}
}

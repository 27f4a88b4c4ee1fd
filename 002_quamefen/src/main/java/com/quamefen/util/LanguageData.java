package com.quamefen.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one value (a String, Boolean or Anchor) per language and country. A missing language or
 * country is stored as "00", the neutral value.
 */
public class LanguageData {

	private static final String NEUTRAL = "00";

	private Hashtable entries = new Hashtable();

	public LanguageData() {
	}

	public void addEntry(String lang, String country, Object value) {
		entries.put(key(lang, country), value);
	}

	/**
	 * @param locale "ll_CC", e.g. "de_DE" or "00_00"
	 */
	public Object getUserObject(String locale) {
		String lang = locale == null || locale.length() < 2 ? null : locale.substring(0, 2);
		String country = locale == null || locale.length() < 5 ? null : locale.substring(3, 5);
		return getUserObject(lang, country);
	}

	/**
	 * The value for language and country, else for the language alone, else the neutral value;
	 * null when only other languages have one.
	 */
	public Object getUserObject(String lang, String country) {
		Object value = entries.get(key(lang, country));
		if (value == null) value = entries.get(key(lang, null));
		if (value == null) value = entries.get(key(null, null));
		return value;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public String toString() {
		StringBuffer result = new StringBuffer("LanguageData[");
		for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			result.append(key).append('=').append(entries.get(key));
			if (keys.hasMoreElements()) result.append(", ");
		}
		return result.append(']').toString();
	}

	private static String key(String lang, String country) {
		return part(lang).toLowerCase() + "_" + part(country).toUpperCase();
	}

	private static String part(String part) {
		return part == null || part.length() == 0 ? NEUTRAL : part;
	}
}

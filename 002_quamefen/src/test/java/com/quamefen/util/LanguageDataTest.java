/*
 * Builds one LanguageData by hand and walks the lookup from language and country down to the
 * neutral value, checking that an unmatched language gets null until a neutral entry exists.
 */
package com.quamefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The language fallback the table, tree and image list rest on.
 */
public class LanguageDataTest {

	@Test
	public void fallsBackToTheLanguageThenTheNeutralValueButNotToOtherLanguages() {
		LanguageData data = new LanguageData();
		data.addEntry("de", "", "Menge");
		data.addEntry("de", "AT", "Stueckzahl");
		assertEquals("Stueckzahl", data.getUserObject("de_AT"));
		assertEquals("Menge", data.getUserObject("de", "CH"));
		assertNull(data.getUserObject("en_GB"));
		data.addEntry(null, null, "Quantity");
		assertEquals("Quantity", data.getUserObject("en_GB"));
		assertEquals("Quantity", data.getUserObject("00_00"));
	}
}

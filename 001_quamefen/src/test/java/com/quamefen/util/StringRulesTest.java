package com.quamefen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.quamefen.dataconnect.ParameterContainer;
import com.quamefen.dataconnect.Template;

/**
 * The string rules the server's settings, queries and pages rest on.
 */
public class StringRulesTest {

	@Test
	public void splitKeepsEmptyFieldsAndTakesLiteralDelimiters() {
		assertArrayEquals(new String[] { "de", "", "en" }, StringUtil.split("de%7C%7Cen", "%7C"));
		assertArrayEquals(new String[] { "" }, StringUtil.split("", ","));
		assertArrayEquals(new String[0], StringUtil.split(null, ","));
		assertArrayEquals(new String[] { "a.inc", "b" }, StringUtil.split(" a.inc , b", ",", true));
		assertArrayEquals(new String[] { "server", "files-x" }, StringUtil.splitInTwo("server-files-x", "-"));
		assertArrayEquals(new String[] { "server", null }, StringUtil.splitInTwo("server", "-"));
	}

	@Test
	public void replacementsAreNotScannedAgain() {
		assertEquals("a\\\\b", StringUtil.replaceAll("a\\b", "\\", "\\\\"));
		assertEquals("xx", StringUtil.replaceAll("x", "x", "xx"));
		assertEquals("abc", StringUtil.replaceAll("abc", "", "-"));
		char[][][] like = { { "*".toCharArray(), "%".toCharArray() }, { "%".toCharArray(), "\\%".toCharArray() } };
		assertEquals("\\%%", new String(CharArray.replaceAll("%*".toCharArray(), like)));
		assertEquals("b-c", new String(CharArray.replaceAll("ab.cd".toCharArray(), ".".toCharArray(), "-".toCharArray(), 1, 3)));
	}

	@Test
	public void encodingsForHtmlJavaScriptAndUrls() {
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringUtil.encodeForSGML("<a href=\"x\">&"));
		assertEquals("K&#228;se", StringUtil.encodeForSGMLForASCIIOutput("K\u00e4se"));
		assertEquals("\"a\\u0022b\\nc\"", StringUtil.encodeForJS("a\"b\nc"));
		assertEquals("null", StringUtil.encodeForJSForASCIIOutput(null));
		assertEquals("'K\\u00e4se\\u0026\\u0027'", StringUtil.encodeForJSForASCIIOutput("K\u00e4se&'", false));
		assertEquals("a+b%26c%3D%C3%A4", StringUtil.encodeForURL("a b&c=\u00e4"));
		assertEquals("K\u00e4se", StringUtil.decodeUTF8("K\u00c3\u00a4se"));
		assertEquals("K\u00e4se", StringUtil.decodeUTF8("K\u00e4se"));
	}

	@Test
	public void templateFillsALeadingPlaceholderToo() {
		ParameterContainer constants = new ParameterContainer(null);
		assertEquals("'a^b' <li>", new Template("{String: Constant.a^circumflex^b} <li>", constants).fill());
		assertEquals("x 'a' y 'b'", new Template("x {String: Constant.a} y {String: Constant.b}", constants).fill());
	}
}

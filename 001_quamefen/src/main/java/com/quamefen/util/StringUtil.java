package com.quamefen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

/**
 * String helpers: splitting, literal replacement and encoding for HTML, JavaScript and URLs.
 */
public class StringUtil {

	/**
	 * Splits at each occurrence of the literal delimiter. Empty fields are kept, "" gives one
	 * empty field, null gives no field.
	 */
	public static String[] split(String s, String delim) {
		return split(s, delim, false);
	}

	public static String[] split(String s, String delim, boolean trim) {
		if (s == null) return new String[0];
		ArrayList parts = new ArrayList();
		int start = 0;
		int index = s.indexOf(delim);
		while (index != -1 && delim.length() > 0) {
			parts.add(s.substring(start, index));
			start = index + delim.length();
			index = s.indexOf(delim, start);
		}
		parts.add(s.substring(start));
		String[] result = (String[]) parts.toArray(new String[parts.size()]);
		if (trim) {
			for (int i = 0; i < result.length; i++) result[i] = result[i].trim();
		}
		return result;
	}

	/**
	 * Splits at the first delimiter; the second part is null when there is none.
	 */
	public static String[] splitInTwo(String s, String delim) {
		int index = s.indexOf(delim);
		if (index == -1) return new String[] { s, null };
		return new String[] { s.substring(0, index), s.substring(index + delim.length()) };
	}

	/**
	 * Replaces each occurrence of the literal search string, left to right, without scanning the
	 * replacements again.
	 */
	public static String replaceAll(String s, String search, String replace) {
		if (s == null || search.length() == 0) return s;
		return new String(CharArray.replaceAll(s.toCharArray(), search.toCharArray(), replace.toCharArray()));
	}

	/**
	 * Reads the characters as ISO-8859-1 bytes and decodes them as UTF-8. Returns the input when
	 * it is no valid UTF-8.
	 */
	public static String decodeUTF8(String s) {
		try {
			byte[] bytes = s.getBytes("ISO-8859-1");
			if (!new String(bytes, "ISO-8859-1").equals(s)) return s;
			CharBuffer chars = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes));
			return chars.toString();
		} catch (CharacterCodingException exception) {
			return s;
		} catch (UnsupportedEncodingException exception) {
			return s;
		}
	}

	/**
	 * The character codes in hex, for logging.
	 */
	public static String asHex(String s) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (i > 0) result.append(' ');
			result.append(Integer.toHexString(s.charAt(i)));
		}
		return result.toString();
	}

	public static String encodeForSGML(String s) {
		if (s == null) return "";
		return new String(CharArray.encodeForSGML(s.toCharArray()));
	}

	/**
	 * As encodeForSGML, and every character above 0x7F as a numeric character reference.
	 */
	public static String encodeForSGMLForASCIIOutput(String s) {
		String encoded = encodeForSGML(s);
		StringBuffer result = new StringBuffer(encoded.length());
		for (int i = 0; i < encoded.length(); i++) {
			char c = encoded.charAt(i);
			if (c > 0x7F) result.append("&#").append((int) c).append(';');
			else result.append(c);
		}
		return result.toString();
	}

	/**
	 * A complete, double-quoted JavaScript string literal; null gives null.
	 */
	public static String encodeForJS(String s) {
		return encodeForJS(s, '"', false);
	}

	/**
	 * As encodeForJS, with every character above 0x7F as a \\uXXXX escape.
	 */
	public static String encodeForJSForASCIIOutput(String s) {
		return encodeForJS(s, '"', true);
	}

	/**
	 * As encodeForJSForASCIIOutput; with doubleQuotes false the literal is single-quoted and holds
	 * no raw double quote, so it fits into a double-quoted HTML attribute.
	 */
	public static String encodeForJSForASCIIOutput(String s, boolean doubleQuotes) {
		return encodeForJS(s, doubleQuotes ? '"' : '\'', true);
	}

	private static String encodeForJS(String s, char quote, boolean ascii) {
		if (s == null) return "null";
		StringBuffer result = new StringBuffer(s.length() + 2);
		result.append(quote);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '\n': result.append("\\n"); break;
			case '\r': result.append("\\r"); break;
			case '\t': result.append("\\t"); break;
			case '"':
			case '\'':
			case '<':
			case '>':
			case '&':
				appendUnicode(result, c);
				break;
			default:
				if (c < 0x20 || (ascii && c > 0x7F) || c == 0x2028 || c == 0x2029) appendUnicode(result, c);
				else result.append(c);
			}
		}
		result.append(quote);
		return result.toString();
	}

	private static void appendUnicode(StringBuffer result, char c) {
		String hex = Integer.toHexString(c);
		result.append("\\u");
		for (int i = hex.length(); i < 4; i++) result.append('0');
		result.append(hex);
	}

	/**
	 * A component of a query string, UTF-8 encoded; null gives "".
	 */
	public static String encodeForURL(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException exception) {
			return s;
		}
	}
}

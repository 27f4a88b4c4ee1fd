package com.quamefen.util;

/**
 * Search and replace on character arrays.
 */
public class CharArray {

	private static final char[][][] SGML = {
		{ "&".toCharArray(), "&amp;".toCharArray() },
		{ "<".toCharArray(), "&lt;".toCharArray() },
		{ ">".toCharArray(), "&gt;".toCharArray() },
		{ "\"".toCharArray(), "&quot;".toCharArray() } };

	/**
	 * One pass from left to right: at each position the first pair whose search part matches is
	 * replaced, and scanning goes on behind the match, so replacements are never scanned again.
	 */
	public static char[] replaceAll(char[] in, char[][][] pairs) {
		return replaceAll(in, pairs, 0, in.length);
	}

	public static char[] replaceAll(char[] in, char[] from, char[] to) {
		return replaceAll(in, new char[][][] { { from, to } }, 0, in.length);
	}

	/**
	 * Works on in[offset] to in[offset + length - 1] and returns that slice, replaced.
	 */
	public static char[] replaceAll(char[] in, char[] from, char[] to, int offset, int length) {
		return replaceAll(in, new char[][][] { { from, to } }, offset, length);
	}

	public static char[] encodeForSGML(char[] in) {
		return replaceAll(in, SGML);
	}

	private static char[] replaceAll(char[] in, char[][][] pairs, int offset, int length) {
		StringBuffer result = new StringBuffer(length);
		int end = offset + length;
		int position = offset;
		while (position < end) {
			char[][] match = null;
			for (int i = 0; i < pairs.length && match == null; i++) {
				if (matches(in, position, end, pairs[i][0])) match = pairs[i];
			}
			if (match == null) {
				result.append(in[position]);
				position++;
			} else {
				result.append(match[1]);
				position += match[0].length;
			}
		}
		char[] out = new char[result.length()];
		result.getChars(0, out.length, out, 0);
		return out;
	}

	private static boolean matches(char[] in, int position, int end, char[] search) {
		if (search.length == 0 || position + search.length > end) return false;
		for (int i = 0; i < search.length; i++) {
			if (in[position + i] != search[i]) return false;
		}
		return true;
	}
}

/*
 * Stand-in for the TIFF codec library that lexcomtiff was built on, which no registry serves:
 * one entry of a TIFF directory, its integer values read.
 */
package com.quamefen.lexcomtiff.codec;

public class TIFFField {

	private final int type;
	private final long[] values;

	TIFFField(int type, long[] values) {
		this.type = type;
		this.values = values;
	}

	/** The TIFF type: 1 BYTE, 3 SHORT, 4 LONG and so on. */
	public int getType() {
		return type;
	}

	/** The values of a SHORT field. */
	public char[] getAsChars() {
		char[] chars = new char[values.length];
		for (int i = 0; i < chars.length; i++) chars[i] = (char) values[i];
		return chars;
	}

	/** The values of a LONG field. */
	public long[] getAsLongs() {
		return (long[]) values.clone();
	}

	public long getAsLong(int index) {
		return values[index];
	}

	public int getAsInt(int index) {
		return (int) values[index];
	}
}

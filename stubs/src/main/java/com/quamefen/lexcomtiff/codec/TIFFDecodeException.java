/*
 * Stand-in for the TIFF codec library that lexcomtiff was built on, which no registry serves:
 * an error in a TIFF file.
 */
package com.quamefen.lexcomtiff.codec;

public class TIFFDecodeException extends RuntimeException {

	public TIFFDecodeException(String message) {
		super(message);
	}
}

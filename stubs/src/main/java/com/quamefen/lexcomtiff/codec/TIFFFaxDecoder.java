/*
 * Stand-in for the TIFF codec library that lexcomtiff was built on, which no registry serves:
 * decodes a CCITT Group 4 (T.6) strip by handing it, as a one-strip TIFF in memory, to the
 * JDK's TIFF reader.
 */
package com.quamefen.lexcomtiff.codec;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class TIFFFaxDecoder {

	private final int fillOrder;
	private final int width;

	public TIFFFaxDecoder(int fillOrder, int width, int height) {
		this.fillOrder = fillOrder;
		this.width = width;
	}

	/**
	 * Decodes rows of the strip into out as packed rows of (width + 7) / 8 bytes, 1 for black.
	 */
	public void decodeT6(byte[] out, byte[] strip, int startX, int rows, long t6Options) {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		int[][] entries = { { 256, 4, width }, { 257, 4, rows }, { 258, 3, 1 }, { 259, 3, 4 },
				{ 262, 3, 1 }, { 266, 3, fillOrder }, { 273, 4, 8 + 2 + 11 * 12 + 4 }, { 277, 3, 1 },
				{ 278, 4, rows }, { 279, 4, strip.length }, { 293, 4, (int) t6Options } };
		tiff.write('I');
		tiff.write('I');
		writeLE(tiff, 42, 2);
		writeLE(tiff, 8, 4);
		writeLE(tiff, entries.length, 2);
		for (int i = 0; i < entries.length; i++) {
			writeLE(tiff, entries[i][0], 2);
			writeLE(tiff, entries[i][1], 2);
			writeLE(tiff, 1, 4);
			writeLE(tiff, entries[i][2], 4);
		}
		writeLE(tiff, 0, 4);
		tiff.write(strip, 0, strip.length);
		Iterator readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext()) throw new TIFFDecodeException("TIFFFaxDecoder: no TIFF reader");
		ImageReader reader = (ImageReader) readers.next();
		try {
			reader.setInput(new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(tiff.toByteArray())));
			byte[] packed = ((DataBufferByte) reader.read(0).getRaster().getDataBuffer()).getData();
			System.arraycopy(packed, 0, out, 0, Math.min(packed.length, Math.min(out.length, rows * ((width + 7) / 8))));
		} catch (IOException e) {
			throw new TIFFDecodeException("TIFFFaxDecoder: " + e.getMessage());
		} finally {
			reader.dispose();
		}
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) out.write((value >>> (8 * i)) & 0xff);
	}
}

/*
 * Produces the test pictures by drawing them with Java 2D and writing them through ImageIO, except
 * the TIFF. The TIFF is assembled byte by byte around a Group 4 strip cut out of the JDK's own
 * TIFF writer output. picture draws the image, strip compresses it and extracts the data, and tiff
 * writes header, directory, hotspot bytes and strip, each number in the chosen byte order through
 * number.
 */
package com.quamefen.interparts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Makes the tests' images: a white 64x32 picture with a black 16x8 block at (8, 4), as GIF, PNG
 * or JPEG, and as a Group 4 TIFF in either byte order with one hotspot (key "1") on the block.
 */
public class TestImages {

	public static BufferedImage picture(int type) {
		return picture(type, 64, 32);
	}

	private static BufferedImage picture(int type, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		g.fillRect(8, 4, 16, 8);
		g.dispose();
		return image;
	}

	public static File write(File dir, String name, String format) throws IOException {
		File file = new File(dir, name);
		ImageIO.write(picture(BufferedImage.TYPE_INT_RGB), format, file);
		return file;
	}

	/** The Group 4 strip of the picture, white is zero, as the JDK's TIFF writer makes it. */
	private static byte[] strip(int width, int height) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// CCITT T.6 is Group 4, a bilevel compression, which is why the picture below is
		// TYPE_BYTE_BINARY.
		param.setCompressionType("CCITT T.6");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
		writer.setOutput(out);
		BufferedImage picture = picture(BufferedImage.TYPE_BYTE_BINARY, width, height);
		// one strip for the whole page
		TIFFDirectory ifd = TIFFDirectory.createFromMetadata(
				writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(picture), param));
		ifd.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP), height));
		writer.write(null, new IIOImage(picture, null, ifd.getAsMetadata()), param);
		out.close();
		ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
		reader.setInput(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The strip is found by reading back the written directory: field 273 gives its offset and
		// 279 its byte count.
		TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
		int offset = (int) directory.getTIFFField(273).getAsLong(0);
		int count = (int) directory.getTIFFField(279).getAsLong(0);
		byte[] strip = new byte[count];
		System.arraycopy(bytes.toByteArray(), offset, strip, 0, count);
		return strip;
	}

	/** A Group 4 TIFF of the picture with one hotspot, big- or little-endian. */
	public static byte[] tiff(boolean bigEndian) throws IOException {
		return tiff(bigEndian, 64, 32);
	}

	/** The same on a larger white page. */
	public static byte[] tiff(boolean bigEndian, int width, int height) throws IOException {
		byte[] strip = strip(width, height);
		// Each row is tag, type, value; type 3 values take two bytes padded to four, type 4 values
		// four. The zeros at index 5 and 8 are filled in below once the layout is known.
		int[][] entries = { { 256, 4, width }, { 257, 4, height }, { 258, 3, 1 }, { 259, 3, 4 }, { 262, 3, 0 },
				{ 273, 4, 0 }, { 278, 4, height }, { 279, 4, strip.length }, { 65024, 4, 0 } };
		// 8 header bytes, a 2-byte entry count, 12 bytes per entry and a 4-byte zero link: 8 + 2 +
		// 9 * 12 + 4 = 122, where the hotspot bytes begin.
		int ifdEnd = 8 + 2 + entries.length * 12 + 4;
		byte[] hotspot = { 0, 0, 0, 8, 0, 4, 0, 16, 0, 8, 1, '1', 4, 'B', 'l', 'o', 'k', 0, 0 };
		// The strip follows the 19 hotspot bytes, at 122 + 19 = 141; the last entry points at 122.
		entries[5][2] = ifdEnd + hotspot.length;
		entries[8][2] = ifdEnd;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bigEndian ? 'M' : 'I');
		out.write(bigEndian ? 'M' : 'I');
		// 42 after II or MM marks a TIFF, and the directory starts at offset 8, right behind this
		// header.
		number(out, 42, 2, bigEndian);
		number(out, 8, 4, bigEndian);
		number(out, entries.length, 2, bigEndian);
		for (int[] entry : entries) {
			number(out, entry[0], 2, bigEndian);
			number(out, entry[1], 2, bigEndian);
			number(out, 1, 4, bigEndian);
			number(out, entry[2], entry[1] == 3 ? 2 : 4, bigEndian);
			if (entry[1] == 3) number(out, 0, 2, bigEndian);
		}
		number(out, 0, 4, bigEndian);
		// The first ten hotspot bytes are taken as five 16-bit numbers, 0, 8, 4, 16 and 8, and
		// rewritten in the file's byte order; the rest is copied unchanged.
		for (int i = 0; i < 10; i += 2) {
			number(out, ((hotspot[i] & 0xff) << 8) | (hotspot[i + 1] & 0xff), 2, bigEndian);
		}
		out.write(hotspot, 10, hotspot.length - 10);
		out.write(strip);
		return out.toByteArray();
	}

	public static File writeTiff(File dir, String name, boolean bigEndian) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(tiff(bigEndian));
		out.close();
		return file;
	}

	private static void number(ByteArrayOutputStream out, int value, int bytes, boolean bigEndian) {
		for (int i = 0; i < bytes; i++) {
			// Little-endian writes the low byte first: 42 in two bytes is 2A 00, big-endian 00 2A.
			int shift = bigEndian ? 8 * (bytes - 1 - i) : 8 * i;
			out.write((value >>> shift) & 0xff);
		}
	}
}

/*
 * Stand-in for the TIFF codec library that lexcomtiff was built on, which no registry serves:
 * one image file directory (IFD) of a TIFF file.
 */
package com.quamefen.lexcomtiff.codec;

import java.io.IOException;
import java.util.HashMap;

import com.quamefen.lexcomtiff.stream.SeekableStream;

public class TIFFDirectory {

	/** Bytes a value takes, by TIFF type (index 1 to 12). */
	private static final int[] SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

	private boolean bigEndian;
	private long ifdOffset;
	private long nextIFDOffset;
	private final HashMap fields = new HashMap();

	/** The directory with the given index, counted from the first one. */
	public TIFFDirectory(SeekableStream stream, int directory) throws IOException {
		long offset = readHeader(stream);
		for (int i = 0; i < directory && offset != 0; i++) {
			stream.seek(offset);
			stream.seek(offset + 2 + 12L * readShort(stream));
			offset = readInt(stream);
		}
		if (offset == 0) throw new TIFFDecodeException("TIFFDirectory: no directory " + directory);
		read(stream, offset);
	}

	/** The directory at the given offset. */
	public TIFFDirectory(SeekableStream stream, long offset, int directory) throws IOException {
		// The directory argument is ignored here, and the directory at offset itself is read. The
		// library's class instead counts that many directories on from offset.
		readHeader(stream);
		read(stream, offset);
	}

	private long readHeader(SeekableStream stream) throws IOException {
		stream.seek(0);
		int order = stream.readUnsignedShort();
		if (order == 0x4d4d) bigEndian = true;
		else if (order == 0x4949) bigEndian = false;
		else throw new TIFFDecodeException("TIFFDirectory: not a TIFF file");
		if (readShort(stream) != 42) throw new TIFFDecodeException("TIFFDirectory: not a TIFF file");
		return readInt(stream);
	}

	private void read(SeekableStream stream, long offset) throws IOException {
		ifdOffset = offset;
		stream.seek(offset);
		int count = readShort(stream);
		for (int i = 0; i < count; i++) {
			stream.seek(offset + 2 + 12L * i);
			int tag = readShort(stream);
			int type = readShort(stream);
			long valueCount = readInt(stream);
			// Only types of up to four bytes get values here, and signed types are read as
			// unsigned. RATIONAL, DOUBLE and SRATIONAL fields end up with no values at all, while
			// the library's field keeps rational, double and signed values.
			int size = type > 0 && type < SIZES.length ? SIZES[type] : 0;
			long[] values = new long[0];
			if (size > 0 && size <= 4) {
				if (size * valueCount > 4) stream.seek(readInt(stream));
				values = new long[(int) valueCount];
				for (int v = 0; v < values.length; v++) {
					values[v] = size == 1 ? stream.readByte() & 0xff : size == 2 ? readShort(stream) : readInt(stream);
				}
			}
			fields.put(new Integer(tag), new TIFFField(type, values));
		}
		stream.seek(offset + 2 + 12L * count);
		nextIFDOffset = readInt(stream);
	}

	private int readShort(SeekableStream stream) throws IOException {
		return bigEndian ? stream.readUnsignedShort() : stream.readUnsignedShortLE();
	}

	private long readInt(SeekableStream stream) throws IOException {
		return bigEndian ? stream.readUnsignedInt() : stream.readUnsignedIntLE();
	}

	public long getIFDOffset() {
		return ifdOffset;
	}

	public long getNextIFDOffset() {
		return nextIFDOffset;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	/** The field with the tag, or null. */
	public TIFFField getField(int tag) {
		return (TIFFField) fields.get(new Integer(tag));
	}

	public boolean isTagPresent(int tag) {
		return fields.containsKey(new Integer(tag));
	}

	public long getFieldAsLong(int tag) {
		TIFFField field = getField(tag);
		if (field == null) throw new TIFFDecodeException("TIFFDirectory: no field " + tag);
		return field.getAsLong(0);
	}
}

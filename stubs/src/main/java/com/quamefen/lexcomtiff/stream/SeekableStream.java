/*
 * Stand-in for the seekable stream of the TIFF codec library that lexcomtiff was built on, which
 * no registry serves: the whole input is read into memory and read from there at any position.
 */
package com.quamefen.lexcomtiff.stream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class SeekableStream {

	private final byte[] data;
	private long pointer;

	private SeekableStream(byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the whole stream; seeking backwards is always possible.
	 */
	public static SeekableStream wrapInputStream(InputStream input, boolean canSeekBackwards) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		return new SeekableStream(bytes.toByteArray());
	}

	public void seek(long position) {
		pointer = position;
	}

	public long getFilePointer() {
		return pointer;
	}

	public void readFully(byte[] buffer, int offset, int length) throws IOException {
		if (pointer < 0 || pointer + length > data.length) throw new EOFException();
		System.arraycopy(data, (int) pointer, buffer, offset, length);
		pointer += length;
	}

	private int read() throws IOException {
		if (pointer < 0 || pointer >= data.length) throw new EOFException();
		return data[(int) pointer++] & 0xff;
	}

	public byte readByte() throws IOException {
		return (byte) read();
	}

	public int readUnsignedShort() throws IOException {
		return (read() << 8) | read();
	}

	public int readUnsignedShortLE() throws IOException {
		return read() | (read() << 8);
	}

	public long readUnsignedInt() throws IOException {
		return ((long) readUnsignedShort() << 16) | readUnsignedShort();
	}

	public long readUnsignedIntLE() throws IOException {
		return readUnsignedShortLE() | ((long) readUnsignedShortLE() << 16);
	}
}

/*
 * Decodes a CCITT Group 4 compressed TIFF from a URL, stream or byte array into a packed 1-bit
 * raster (m_data, m_width, m_height) and reads hotspot data stored under a private tag. It then
 * acts as an ImageProducer: startProduction reads the pending source and calls addConsumer, which
 * runs produce to push the raster to that consumer as a two-colour indexed image. readImage walks
 * the IFD chain, and each directory overwrites the raster and size, so the last one decoded is
 * what gets delivered. Decode failures only set m_loadError, which produce turns into an
 * IMAGEERROR completion.
 */
package com.quamefen.lexcomtiff;

import com.quamefen.lexcomtiff.codec.TIFFDecodeException;
import com.quamefen.lexcomtiff.codec.TIFFDirectory;
import com.quamefen.lexcomtiff.codec.TIFFFaxDecoder;
import com.quamefen.lexcomtiff.codec.TIFFField;
import com.quamefen.lexcomtiff.stream.SeekableStream;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class TIFFImageProducer implements ImageProducer {
	
	/**
	 * Single-bit masks indexed by bit position; index 7 is 128, so produce reads each byte most
	 * significant bit first.
	 */
	private static final int[] MASK = new int[] { 1, 2, 4, 8, 16, 32, 64, 128 };

    /**
     * Tells consumers that each setPixels call carries complete scanlines, delivered once, as one
     * frame, from top to bottom.
     */
    private static int TIFFHints =
        ImageConsumer.COMPLETESCANLINES |
        ImageConsumer.SINGLEPASS |
        ImageConsumer.SINGLEFRAME |
        ImageConsumer.TOPDOWNLEFTRIGHT;

    /**
     * Filled by readImage when the private hotspot tag is present; produce copies its rectangles
     * and keys into the image properties.
     */
    public ImageHotspots m_imageHotspots = new ImageHotspots();

    /**
     * Byte order used by readUnsignedShort and readUnsignedInt when parsing raw IFD entries; set
     * from the directory just before hotspot parsing.
     */
    boolean m_isBigEndian;

    /**
     * Packed raster: each row starts on a byte boundary and takes (width+7)/8 bytes, and a set bit
     * is drawn black by produce.
     */
    protected byte[] m_data;
    protected int m_width;
    protected int m_height;

    private ImageConsumer m_imageConsumer;
    /**
     * Kept between deliveries, so keys put by an earlier produce stay unless overwritten.
     */
    protected Hashtable m_imageProperties = new Hashtable();

    protected URL m_url;
    protected InputStream m_input;

    /**
     * Set by the readImage overloads on failure; produce then reports IMAGEERROR instead of
     * pixels.
     */
    public boolean m_loadError;

    public TIFFImageProducer(URL url) {
        m_url = url;
        m_input = null;
    }

    public TIFFImageProducer(InputStream input) {
        // The stream is read once by startProduction and then cleared, so later productions reuse
        // the decoded raster.
        m_input = input;
        m_url = null;
    }

    // Register an ImageConsumer and send it the decoded image immediately.
    public synchronized void addConsumer(ImageConsumer ic) {
        // The consumer is held only while produce runs and is cleared afterwards, so isConsumer is
        // true only during delivery.
        m_imageConsumer = ic;
        try {
            produce();
        } catch (Exception e) {
            // Any runtime failure during delivery, such as a raster shorter than the stated size,
            // ends the image with IMAGEERROR.
            e.printStackTrace();
            if (m_imageConsumer != null) {
                m_imageConsumer.imageComplete(ImageConsumer.IMAGEERROR);
            }
        }
        m_imageConsumer = null;
    }

    // Determine if an ImageConsumer is the current consumer for this image.
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return (ic == m_imageConsumer);
    }

    // Remove an ImageConsumer if it is the current consumer for this image.
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (m_imageConsumer == ic) {
            m_imageConsumer = null;
        }
    }

    // Decodes the TIFF image read from the URL.
    public void readImage(URL url) {
        m_loadError = false;
        InputStream input = null;
        try {
            // An open failure is recorded in m_loadError so that a following produce reports an
            // error.
            input = url.openStream();
        } catch (IOException e) {
            m_loadError = true;
            System.out.println("IO Exception " + e.getMessage());
            return;
        }
        if (input == null) {
            System.out.println("tiffViewer: no InputStream for url (could not open file)");
        } else {
            readImage(input);
        }
    }

    public void startProduction(ImageConsumer ic) {
        System.out.println("TIFF image");
        // With no source left, the raster already held is delivered, for example one set by
        // readImage(byte[]) or setBdata.
        if ((m_url == null) && (m_input == null)) {
            addConsumer(ic);
        } else if ((m_input == null) && m_url != null) {
            readImage(m_url);
            addConsumer(ic);
        } else {
            readImage(m_input);
            // Clearing the stream makes the next startProduction take the first branch and resend
            // the same decoded data.
            m_input = null;
            addConsumer(ic);
        }
    }

    // Not supported; the image is always sent in top-down, left-right order.
    public void requestTopDownLeftRightResend(ImageConsumer ic) {}

    private void produce() {
        //Colormodel is fixed 2 entry, simple black and white.
        byte[] colours = { (byte) 0xff, 0x00 };
        // Index 0 maps to white (0xff) and index 1 to black (0x00) in all three channels, so a set
        // bit in m_data becomes a black pixel.
        IndexColorModel imageColorModel = new IndexColorModel(1, 2, colours, colours, colours);

        if (m_imageConsumer != null) {
            if (m_loadError) {
                m_imageConsumer.imageComplete(ImageConsumer.IMAGEERROR);
            } else {
                m_imageConsumer.setDimensions(m_width, m_height);
                //Tack on any existing hotspot info
                if ((m_imageHotspots != null) && (m_imageHotspots.m_hotspotRectangle != null)) {
                    m_imageProperties.put("HotspotRects", m_imageHotspots.m_hotspotRectangle);
                }
                if ((m_imageHotspots != null) && (m_imageHotspots.m_hotspotKey != null)) {
                    m_imageProperties.put("HotspotKeys", m_imageHotspots.m_hotspotKey);
                }
                m_imageProperties.put("BilevelData", m_data);

                m_imageConsumer.setProperties(m_imageProperties);
                m_imageConsumer.setColorModel(imageColorModel);
                m_imageConsumer.setHints(TIFFHints);

                //Rudimentary byte to pixel interpreter, one row at a time.

                //Round scanline up to multiple of 8.
                int scansize = ((m_width + 7) / 8) * 8;
                // Position in m_data carried across rows; rows are contiguous in the packed
                // raster.
                int indexByte = 0;
                int bitShift = 7;

                // Sized to the rounded-up width, but only the first m_width entries are filled and
                // passed on.
                int pixels[] = new int[scansize];
                int colourEquivalent;

                // Simple conversion to 1 bit pixels from 1 bit bytes,
                // pass it to the image consumer one scanline at a time.
                for (int row=0 ; row < m_height ; row++) {
                    for (int x = 0; x < m_width; x++) {
                        colourEquivalent = m_data[indexByte]&(MASK[bitShift]);
                        if (colourEquivalent > 0) {
                            pixels[x] = 1;
                        } else  {
                            pixels[x] = 0;
                        }
                        bitShift--;
                        // A full byte is consumed; for width 8 this branch alone advances to the
                        // next byte at x=7, and the else-if keeps it from advancing twice.
                        if (bitShift == -1) {
                            bitShift=7;
                            indexByte++;
                        } else if (x == m_width-1) {
                            // Rows start on a byte boundary
                            bitShift=7;
                            // Skips the unused low bits of a row's last byte; for width 10 a row
                            // uses byte 0 and the top two bits of byte 1, then jumps to byte 2.
                            indexByte++;
                        }
                    }
                    // scansize is the stride of pixels, but each call sends only one row starting
                    // at offset 0.
                    m_imageConsumer.setPixels(0, row, m_width, 1, imageColorModel, pixels, 0, scansize);
                }
                m_imageConsumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
            }
        }
    }

    public void readImage(byte[] imageArray) {
        ByteArrayInputStream input = new ByteArrayInputStream(imageArray);
        readImage(input);
    }

    /** Decodes the Group 4 fax TIFF image from the stream into m_data
	 *  (byte of packed bit raster) and reads any hotspot data.
	 *  The stream is closed afterwards.
	 */
    public void readImage(InputStream input) {
        try {
            long start = System.currentTimeMillis();
            long decoded = 0;
            // Wraps the input so the decoder can seek to directory and strip offsets.
            SeekableStream stream = SeekableStream.wrapInputStream(input, true);
            if (stream == null) {
                System.out.println("No stream for file");
            }
            TIFFDirectory dir = new TIFFDirectory(stream, 0);
            long offset = dir.getIFDOffset();
            // Follows the chain of directories until a next offset of zero; each pass replaces the
            // decoded raster.
            while (offset != 0) {
                dir = new TIFFDirectory(stream, offset, 0);
                offset = dir.getNextIFDOffset();
                int height = (int) dir.getFieldAsLong(257);	// ImageLength
                int width = (int) dir.getFieldAsLong(256);	// ImageWidth
                if (width <= 0 || height <= 0) {
                    throw new TIFFDecodeException("TIFFImageProducer: invalid image dimensions");
                }

                int tileWidth = 0;
                if (dir.getField(322) != null) {	// TileWidth
                    tileWidth = (int) dir.getFieldAsLong(322);
                } else {
                    // Without tile tags a strip spans the full image width.
                    tileWidth = width;
                }
                int tileHeight = 0;
                // Rows per strip takes precedence over the tile height.
                TIFFField f = dir.getField(278);	// RowsPerStrip
                if (f == null) {
                    if (dir.getField(323) != null) {	// TileLength
                        tileHeight = (int) dir.getFieldAsLong(323);
                    } else {
                        tileHeight = height;
                    }
                } else {
                    long lval = f.getAsLong(0);
                    long pow32minus1 = (1L << 32) - 1;
                    // A RowsPerStrip of 2^32-1, or one at least the image height, means one strip
                    // holds the whole image.
                    if (lval == pow32minus1 || lval >= height) {
                        tileHeight = height;
                    } else {
                        tileHeight = (int) lval;
                    }
                }
                if (tileWidth <= 0 || tileHeight <= 0) {
                    throw new TIFFDecodeException("TIFFImageProducer: invalid tile dimensions");
                }
                System.out.println("width=" + width + "   height=" + height);

                boolean reverse = false;
                if (dir.isTagPresent(266)) {	// FillOrder
                    reverse = (dir.getFieldAsLong(266) == 2);
                }

                int compression = (int) dir.getFieldAsLong(259);	// Compression
                // Only compression value 4 is handled; any other value aborts this image with a
                // decode error.
                if ((compression != 4)) {	// CCITT Group 4
                    throw new TIFFDecodeException(
                        "TIFFImageProducer: only FAX G4 compression supported");
                }
                int fillOrder;
                TIFFField fillOrderField = dir.getField(266);	// FillOrder
                if (fillOrderField != null) {
                    fillOrder = fillOrderField.getAsInt(0);
                } else {
                    // Fill order 1 (most significant bit first) is the default when the tag is
                    // absent; the value is passed to the fax decoder.
                    fillOrder = 1;
                }
                long tiffT6Options;
                TIFFField t6OptionsField = dir.getField(293);	// T6Options
                if (t6OptionsField != null) {
                    tiffT6Options = t6OptionsField.getAsLong(0);
                } else {
                    // With no T6Options tag the decoder gets 0 as its option bits.
                    tiffT6Options = 0;
                }

                System.out.println("fillOrder=" + fillOrder + "   tiffT6Options=" + tiffT6Options);

                long[] tileOffsets;
                TIFFField tileOffsetsField = dir.getField(273);	// StripOffsets
                if (tileOffsetsField == null) {
                    throw new TIFFDecodeException("TIFFImageProducer: no tile offset field");
                }
                // SHORT and LONG offset arrays are both widened to long so the code below can
                // treat them alike.
                tileOffsets = getFieldAsLongs(tileOffsetsField);

                long[] tileByteCounts;
                TIFFField tileByteCountsField = dir.getField(279);	// StripByteCounts
                if (tileByteCountsField == null) {
                    throw new TIFFDecodeException("TIFFImageProducer: no tile byte counts field");
                }
                tileByteCounts = getFieldAsLongs(tileByteCountsField);

                // Bytes per row round up to whole bytes: width 10 and height 3 give 2 bytes per
                // row and 6 bytes in all; both sizes are checked against the int range before
                // allocation.
                long dataSize = (long) height * ((width + 7) / 8);
                long tileSizeLong = (long) tileHeight * ((tileWidth + 7) / 8);
                if (dataSize > Integer.MAX_VALUE || tileSizeLong > Integer.MAX_VALUE) {
                    throw new TIFFDecodeException("TIFFImageProducer: image too large");
                }
                m_data = new byte[(int) dataSize];

                // Ceiling division: height 100 with strips of 30 rows gives 4 strips, the last one
                // partial.
                int tilesX = (width + tileWidth - 1) / tileWidth;
                int tilesY = (height + tileHeight - 1) / tileHeight;

                int tileSize = (int) tileSizeLong;

                TIFFFaxDecoder decoder = new TIFFFaxDecoder(fillOrder, tileWidth, tileHeight);

                // The tile column stays 0, so each tile index below is tileY*tilesX.
                int tileX = 0;

                if (tilesY == 1) {
                    byte[] data = null;
                    if (tileX >= tileByteCounts.length || tileX >= tileOffsets.length) {
                        throw new TIFFDecodeException("TIFFImageProducer: missing tile data");
                    }
                    int byteCount = toByteCount(tileByteCounts[tileX]);
                    data = new byte[byteCount];
                    long tileOffset = tileOffsets[tileX];
                    System.out.println("byteCount=" + byteCount + "   tileOffset=" + tileOffset);
                    stream.seek(tileOffset);
                    stream.readFully(data, 0, byteCount);
                    // A single strip is decoded directly into m_data with all image rows.
                    decoder.decodeT6(m_data, data, 0, height, tiffT6Options);
                } else {
                    for (int tileY = 0; tileY < tilesY; tileY++) {
                        byte[] data = null;
                        long tileIndex = (long) tileY * tilesX + tileX;
                        if (tileIndex >= tileByteCounts.length || tileIndex >= tileOffsets.length) {
                            throw new TIFFDecodeException("TIFFImageProducer: missing tile data");
                        }
                        int byteCount = toByteCount(tileByteCounts[(int) tileIndex]);
                        data = new byte[byteCount];
                        long tileOffset = tileOffsets[(int) tileIndex];
                        System.out.println("byteCount=" + byteCount + "   tileOffset=" + tileOffset);

                        // The current position is saved and restored after each strip so the
                        // stream is left where it was.
                        long stashedOffset = stream.getFilePointer();
                        stream.seek(tileOffset);
                        stream.readFully(data, 0, byteCount);

                        // Each strip gets its own buffer of tileSize bytes, the full strip size
                        // even when fewer rows are decoded into it.
                        byte[] tempData = new byte[tileSize];

                        //The last row of tiles may be shorter than normal.
                        int lrows = ((tileY + 1) * tileHeight <= height) ?
                                tileHeight : height % tileHeight;

                        // Only lrows rows are decoded; for height 100 and strips of 30 the last
                        // strip (tileY=3) decodes 100%30 = 10 rows.
                        decoder.decodeT6(tempData, data, 0, lrows, tiffT6Options);

                        //Add bytes to m_data, clipping the scrap end of an image.
                        long dstPos = (long) (tileY * tileHeight) * ((tileWidth + 7) / 8);
                        long srcLen = Math.min((long) tileSize, m_data.length - dstPos);
                        if (srcLen > 0) {
                            System.arraycopy(tempData, 0, m_data, (int) dstPos, (int) srcLen);
                        }
                        stream.seek(stashedOffset);
                    }
                }
                decoded = System.currentTimeMillis();
                m_width = width;
                m_height = height;

                // Size is recorded only after a successful decode, so a failed directory leaves
                // the previous width and height.
                m_imageHotspots.setImageSize(m_width, m_height);
                //Private tag (0xfe00) holding the hotspot data.
                int hotSpotKey = 65024;
                //If a hotspot then read the area info.
                if (dir.isTagPresent(hotSpotKey)) {
                    m_isBigEndian = dir.isBigEndian();
                    // Parses the raw directory entries to find the hotspot tag's count and value
                    // offset, which the parsed directory object is not used for here.
                    stream.seek(dir.getIFDOffset());
                    // Each entry that follows is 12 bytes: tag (2), type (2), count (4), then a
                    // 4-byte value or offset.
                    int numTags = readUnsignedShort(stream);
                    for (int i = 0; i < numTags; i++) {
                        int tag = readUnsignedShort(stream);
                        readUnsignedShort(stream);	// type
                        int count = (int) readUnsignedInt(stream);
                        // Start of the next entry, computed before the value field is read, so
                        // seeking to it skips this entry's value.
                        long pos = stream.getFilePointer() + 4;	// 4 is size of the data/offset field
                        if (tag == hotSpotKey) {
                            // For the hotspot tag the value field is read as the offset of the
                            // hotspot data, and count is passed as the number of items.
                            long hotspotOffset = readUnsignedInt(stream);
                            System.out.println("HotspotsCount=" + count + "   HotspotsOffset=" + hotspotOffset + " (0x"+ Long.toHexString(hotspotOffset)+")");
                            stream.seek(hotspotOffset);
                            m_imageHotspots.readHotspots(count, stream, m_isBigEndian);
                            break;
                        }
                        // Move pointer to next tag dir entry
                        stream.seek(pos);
                    }
                }
            }
            // Times are measured from the start of this call; decoded is 0 when no directory
            // finished decoding.
            System.out.println("Decoded: " +(decoded-start)+" ms"+"   Finished: " +(System.currentTimeMillis()-start)+" ms");
        } catch (IOException ioe) {
            // Each caught failure only sets m_loadError and logs, so the method never throws these
            // to the caller.
            m_loadError = true;
            System.out.println("IO Exception " + ioe.getMessage());
        } catch (NoSuchElementException nsee) {
            m_loadError = true;
            System.out.println("No Such Element Exception " + nsee.getMessage());
        } catch (TIFFDecodeException tde) {
            m_loadError = true;
            System.out.println("TIFF Decode Exception " + tde.getMessage());
        } finally {
            // The input is closed on every path, success or failure, and a close failure is only
            // logged.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                System.out.println("IO Exception " + e.getMessage());
            }
        }
    }


    /**
     * Converts an offsets or byte-counts field to longs; SHORT values are masked to unsigned 16
     * bits, LONG values are returned as the field gives them, and any other type aborts decoding.
     */
    private final long[] getFieldAsLongs(TIFFField field) {
        long[] value = null;
        if (field.getType() == 3) {	// SHORT
            char[] charValue = field.getAsChars();
            value = new long[charValue.length];
            for (int i = 0; i < charValue.length; i++) {
                value[i] = (charValue[i] & 0xffff);
            }
        } else if (field.getType() == 4) {	// LONG
            value = field.getAsLongs();
        } else {
            throw new TIFFDecodeException("TIFFImageProducer: can't get field as longs");
        }
        return value;
    }

    /**
     * Guards byte-count allocations: negative counts or counts above Integer.MAX_VALUE abort
     * decoding instead of failing inside the array allocation.
     */
    private static int toByteCount(long count) {
        if (count < 0 || count > Integer.MAX_VALUE) {
            throw new TIFFDecodeException("TIFFImageProducer: invalid tile byte count");
        }
        return (int) count;
    }

    /**
     * Reads a 16-bit value in the byte order of the directory being parsed.
     */
    private int readUnsignedShort(SeekableStream s) throws IOException {
        if (m_isBigEndian) {
            return s.readUnsignedShort();
        } else {
            return s.readUnsignedShortLE();
        }
    }

    /**
     * Reads a 32-bit unsigned value, returned as a long so values above Integer.MAX_VALUE stay
     * positive.
     */
    private long readUnsignedInt(SeekableStream s) throws IOException {
        if (m_isBigEndian) {
            return s.readUnsignedInt();
        } else {
            return s.readUnsignedIntLE();
        }
    }

    public int getHeight() {
        return m_height;
    }

    public int getWidth() {
        return m_width;
    }

    /**
     * Returns the raster array held by the producer itself, so changes to it show in later
     * productions.
     */
    public byte[] getBdata() {
        return m_data;
    }

    /**
     * Width and height are not changed; produce reads the new array with the current m_width and
     * m_height, so it must hold at least height rows of (width+7)/8 bytes.
     */
    public void setBdata(byte[] m_bdata) {
        this.m_data = m_bdata;
    }
}

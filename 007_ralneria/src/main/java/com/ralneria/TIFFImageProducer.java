/*
 * Reads a CCITT Group 4 (T6) compressed bilevel TIFF from a URL, byte array or stream, decodes its
 * strips into one packed buffer of one bit per pixel, and hands that buffer to an AWT
 * ImageConsumer one row at a time. readImage walks the directory chain, checks dimensions and
 * strip tables, and reads hotspot records named by tag 0xfe00 into imageHotspots. The fields
 * bdata, inWidth, inHeight and loadError carry the result from reading to producing, so readImage
 * must finish before produce runs. startProduction re-reads imageurl when it is set, then calls
 * addConsumer, which runs produce in the caller's thread.
 */
package com.ralneria;

import com.ralneria.codec.SeekableStream;
import com.ralneria.codec.tiff.TIFFDirectory;
import com.ralneria.codec.tiff.TIFFFaxDecoder;
import com.ralneria.codec.tiff.TIFFField;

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
	 * Packed pixel rows, each padded to a whole byte, with the leftmost pixel in the high bit;
	 * length is ((width+7)/8)*height.
	 */
	protected byte[] bdata;
	protected int inWidth;
	protected int inHeight;

	public ImageHotspots imageHotspots = new ImageHotspots();

	/**
	 * Set from the directory only when the hotspot tag is present; picks the byte order used by
	 * readUnsignedShort and readUnsignedInt.
	 */
	boolean isBigEndian = false;
	  
	private ImageConsumer consumer;
	/**
	 * Set by readImage on any failure; produce then reports IMAGEERROR instead of sending pixels.
	 */
	public boolean loadError = false;
	protected Hashtable props = new Hashtable();
	
	protected URL imageurl = null;

	public TIFFImageProducer( URL url) {
		this.imageurl = url;
	}

	/**
	 * Tells the consumer that rows arrive top-down, each row complete, in a single pass of a
	 * single frame.
	 */
	private static int TIFFHints =
		     ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | 
		     ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME;
		 
	/**
	 * Only one consumer is held at a time. Any exception from produce is reported as IMAGEERROR,
	 * and the consumer is cleared afterwards, so isConsumer is false once delivery ends.
	 */
	public synchronized void addConsumer(ImageConsumer ic) {
		consumer = ic; 
		try {
			produce();
		} catch (Exception e) {
			if (consumer != null)
				consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
		consumer = null;
	}
	 
	public synchronized boolean isConsumer(ImageConsumer ic) {
		return (ic == consumer);
	}
	
	public synchronized void removeConsumer(ImageConsumer ic) {
		if (consumer == ic)
			consumer = null;
	}
	
	/**
	 * A failed open sets loadError. A null stream returns without setting it, which leaves earlier
	 * image data in place.
	 */
	public void readImage(URL url) {
		this.loadError = false;
		InputStream bit = null;
		try {
			bit = url.openStream();
		} catch (IOException e) {
			this.loadError = true;
		     System.out.println("IO Exception " + e.getMessage());
		     return;
		}
		if(bit == null) {
			System.out.println("tiffViewer: no InputStream for url (could not open file)");
			return;
		}
		readImage(bit);
	}
	
	/**
	 * When imageurl is set, every call downloads and decodes the file again before delivering it.
	 */
	public void startProduction(ImageConsumer ic) {
		System.out.println("startProduction");
		if(imageurl == null)
			this.addConsumer(ic);
		else {
			readImage(this.imageurl);
			this.addConsumer(ic);
		}
	 }
	 
	 public void requestTopDownLeftRightResend(ImageConsumer ic) {
		 // Ignore since it is always sent this way
	 }
	 
	 private void produce() {
		 System.out.println("produce");
		 // Index 0 maps to 0xff (white) and index 1 maps to 0x00 (black), so a set bit in bdata is
		 // drawn black.
		 byte bmap[] = {(byte)0xff,0x00};
		 IndexColorModel icm = new IndexColorModel(1,2,bmap,bmap,bmap);
		    
		 if (consumer != null) {
			 
			 if(this.loadError) {
				 consumer.imageComplete(ImageConsumer.IMAGEERROR);
				 return;
			 }
		     consumer.setDimensions(inWidth, inHeight);
		     props.put("HotspotRects", imageHotspots.HotspotRect);
		     props.put("HotspotKeys", imageHotspots.HotspotKey);
		     props.put("BilevelData", bdata);
		     consumer.setProperties(props);
		     consumer.setColorModel(icm);
		     consumer.setHints(TIFFHints);	    
		     // Rounds the width up to a multiple of 8 (13 becomes 16). This value is the row array
		     // length and the scansize; only the first inWidth entries are filled.
		     int modinWidth = ((inWidth + 7)/8)*8;
		     int mask[] = {0x01,0x02,0x04,0x08,0x10,0x20,0x40,0x80};
		     int imageOffset = 0;
		     int maskOffset = 7;
		     int [] arr = new int[modinWidth];
		     for(int y=0; y<inHeight; y++) {
		    	 for(int x=0; x<inWidth; x++) {
		    		 // Reads bits from high to low. After 8 pixels it moves to the next byte. At
		    		 // the end of a row that ends in a partial byte, it skips the remaining bits.
		    		 // For width 13, pixels 0-7 use byte 0, pixels 8-12 use bits 7..3 of byte 1,
		    		 // and the next row starts at byte 2.
		    		 if((bdata[imageOffset] & mask[maskOffset]) > 0) {
		    			 arr[x] = 1;		    				 
		    		 } else {
		    			 arr[x] = 0;
		    		 }
		    		 maskOffset--;
		    		 if(maskOffset == -1) {
		    			 maskOffset = 7;
		    			 imageOffset++;
		    		 } else if(x == inWidth - 1) {
		    			 maskOffset = 7;
		    			 imageOffset++;		    			 
		    		 }
		    	 }
		    	 consumer.setPixels(0, y, inWidth, 1, icm, arr, 0, modinWidth);
		     }
		     consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		 }	 
	 }
	 public void readImage(byte b[]) {
		InputStream bit = new ByteArrayInputStream(b);
		readImage(bit);
	 }
	 
	  /**
	   * Each directory in the chain is decoded in turn, and each one overwrites bdata and the
	   * dimensions, so the last directory's image is the one that remains.
	   */
	  public void readImage(InputStream bit) {
		   SeekableStream stream=null;
		   System.out.println("readImage");
			  long startTime = System.currentTimeMillis();		   
		     try {
		      stream = SeekableStream.wrapInputStream(bit, true);
		      if (stream == null) System.out.println("No stream for file");
		      TIFFDirectory dir = new TIFFDirectory(stream, 0);
		      long ifdoffset = dir.getIFDOffset();
		      while (ifdoffset != 0) {
		       dir = new TIFFDirectory(stream, ifdoffset, 0);
		       ifdoffset = dir.getNextIFDOffset();
		       long imageLength = dir.getFieldAsLong(257);  // ImageLength
		       long imageWidth = dir.getFieldAsLong(256);   // ImageWidth
		       long offPosTag = dir.getFieldAsLong(273);    // StripOffsets
		       long bytCntTag = dir.getFieldAsLong(279);    // StripByteCounts
		       // Keeping width at most MAX_VALUE-7 means width+7 cannot overflow an int. The
		       // byte-count check keeps the bdata size within int range; for example, 1728x2200
		       // gives 216*2200 = 475200 bytes.
		       if (imageWidth <= 0 || imageLength <= 0
		         || imageWidth > Integer.MAX_VALUE - 7 || imageLength > Integer.MAX_VALUE
		         || ((imageWidth + 7) / 8) * imageLength > Integer.MAX_VALUE) {
		        throw new IOException("Invalid image dimensions: w=" + imageWidth + ", h=" + imageLength);
		       }
		       int width = (int) imageWidth;
		       int height = (int)imageLength;
		       System.out.println("Image: w=" +  Long.toString(imageWidth) + ", h=" + Long.toString(imageLength));
		       boolean flipBitsToLittleEndian = false;
		       if (dir.isTagPresent(266)) {                 // FillOrder
		        long fillorderval = dir.getFieldAsLong(266);
		        flipBitsToLittleEndian = (fillorderval == 2);
		       }
		       // Only compression 4 is accepted. Any other value throws, which ends up as
		       // loadError.
		       int transform = (int) dir.getFieldAsLong(259);  // Compression
		       if (transform != 4) {
		        throw new IOException("Unsupported compression: " + transform);
		       }
		       // fillOrder defaults to 1 when the tag is absent and is passed to the decoder.
		       TIFFField tfield = dir.getField(266);
		       int fillOrder;
		       if (tfield != null) { 
		        fillOrder = tfield.getAsInt(0);
		       } else
		        fillOrder = 1;
		       System.out.println("fillOrder: " + Integer.toString(fillOrder));
		       long tiffT6Options = 0;
		       tfield = dir.getField(293);                  // T6Options
		       if (tfield != null) {
		        tiffT6Options = tfield.getAsLong(0);         }
		       System.out.println("tiffT6Options: " + Long.toString(tiffT6Options));
		       int numX = 1;
		       tfield = dir.getField(273);
		       if (tfield == null) {
		        throw new RuntimeException("TIFFImage5");     
		       }
		       // A missing StripOffsets or StripByteCounts tag throws a RuntimeException, which
		       // the catch below turns into loadError.
		       long[] stripOffsets = getFieldAsLongs(tfield);
		       tfield = dir.getField(279);
		       if (tfield == null) {
		        throw new RuntimeException("TIFFImage6");
		       }
		       long[] stripByteCounts = getFieldAsLongs(tfield);
		       int tagOffset = 0;
		       int index = 0;
		       int yOffset = 0;
		       // Defaults to a single strip. A RowsPerStrip value is used only when it is between
		       // 1 and height-1. For example, height 100 with rps 30 gives strips at rows 0, 30,
		       // 60 and 90, and the last strip has 10 rows.
		       int rowsPerStrip = height;
		       if (dir.isTagPresent(278)) {                 // RowsPerStrip
		        long rps = dir.getFieldAsLong(278);
		        if (rps > 0 && rps < height) rowsPerStrip = (int) rps;
		       }
		       int rowBytes = (width+7)/8;
		       bdata=new byte[rowBytes*height];
		       for (int row = 0; row < height; row += rowsPerStrip, yOffset++) {
		       int stripRows = Math.min(rowsPerStrip, height - row);
		       // With tagOffset and index at 0 and numX at 1, this is just yOffset, the number of
		       // the current strip.
		       int stripIndex = tagOffset + index * numX + yOffset;
		       // Checked before indexing so a short strip table raises IOException instead of an
		       // array index error.
		       if (stripIndex >= stripByteCounts.length || stripIndex >= stripOffsets.length) {
		        throw new IOException("Missing strip entry " + stripIndex);
		       }
		       long stripByteCount = stripByteCounts[stripIndex];
		       if (stripByteCount < 0 || stripByteCount > Integer.MAX_VALUE) {
		        throw new IOException("Invalid strip byte count: " + stripByteCount);
		       }
		       int byteCount = (int) stripByteCount;
		       System.out.println("byteCount: " + Integer.toString(byteCount));
		       byte b[] = new byte[byteCount];
		       System.out.println("tileOffset: " + Long.toString(stripOffsets[tagOffset + index * numX + yOffset]));
		       stream.seek(stripOffsets[tagOffset + index * numX + yOffset]);
		       stream.readFully(b, 0, b.length);  // read data into b
 
		       System.out.println("width: " + Integer.toString(width)); 
		       System.out.println("height: " + Integer.toString(height)); 
		       
		       TIFFFaxDecoder decoder;
		       			 // Each strip decodes into its own buffer of stripRows rows, which is then
		       			 // copied to byte row*rowBytes of bdata so all rows end up contiguous.
		       			 byte sdata[] = new byte[rowBytes*stripRows];
		       			 decoder = new TIFFFaxDecoder(fillOrder, width, stripRows);
		    		     decoder.decodeT6(sdata, b, 0, stripRows, tiffT6Options);
		    		     System.arraycopy(sdata, 0, bdata, row*rowBytes, sdata.length);
		       }
		    		     System.out.println("Decoded in " + (System.currentTimeMillis() - startTime) + " ms");
		    		     // The dimensions change only after every strip has decoded; an earlier
		    		     // failure leaves the previous values.
		    		     this.inWidth = width;
		    		     this.inHeight = height;	    			
		    		     this.imageHotspots.setImageSize(this.inWidth, this.inHeight);
		    		     
		    		  		// Scan the IFD entries for the private hotspot tag and read the hotspots it points to
		    		  		int htag = 0xfe00;
		    		  		// Re-parses the raw directory: first an entry count, then entries
		    		  		// holding a tag, a type, a count and a 4-byte value. nfp points just
		    		  		// past the value, at the next entry. For the hotspot tag the value is
		    		  		// read as a file offset and the count is passed on as the number of
		    		  		// records. Only the first match is read.
		    		  		if(dir.isTagPresent(htag)){
		    		  			this.isBigEndian = dir.isBigEndian();
		    		  			stream.seek(dir.getIFDOffset());
		    		  			int numentries = this.readUnsignedShort(stream);
		    		  			for(int ii=0; ii<numentries; ii++){
		    		  				int etag = this.readUnsignedShort(stream);
		    		  				int type = this.readUnsignedShort(stream);
		    		  				int cnt = (int)this.readUnsignedInt(stream);
		    		  				long nfp = stream.getFilePointer() + 4;
		    		  				if(etag == htag){
		    		  					long offset = this.readUnsignedInt(stream);
		    		  					System.out.println("Hotspots: " + Integer.toString(cnt));
		    		  					System.out.println("FileOffset: " + Long.toString(offset) + ", 0x" + Long.toHexString(offset));
		    	    		  			  stream.seek(offset);
		    		  		  			  this.imageHotspots.ReadHotspots(cnt,stream, this.isBigEndian);		    		  					
		    		  					break;
		    		  				}
		    		  				stream.seek(nfp);
		    		  			}
		    		  		}

		      }   //while loop
		     }   //try
		     catch (IOException e) {
		    	 this.loadError = true;
		    	 System.out.println("IO Exception " + e.getMessage());
		     } catch (NoSuchElementException e) { 
		    	 this.loadError = true;
		    	 System.out.println("No Such Element Exception " + e.getMessage());
		     } catch (RuntimeException e) {
		    	 this.loadError = true;
		    	 System.out.println("Runtime Exception " + e.getMessage());
		     }
		     finally {
		      try {
		       // Closes the stream even when the caller supplied it.
		       if (bit != null) bit.close();
		      } catch (IOException e) {
		       System.out.println("IO Exception " + e.getMessage());
		      }
		     }
			  System.out.println("Done in " + (System.currentTimeMillis() - startTime) + " ms");
		    
		   }


		  /**
		   * SHORT values are widened with an unsigned mask and LONG values are returned as they
		   * are. Any other type throws, which readImage reports as loadError.
		   */
		  private final long[] getFieldAsLongs(TIFFField field) {
		    long[] value = null;

		    if (field.getType() == TIFFField.TIFF_SHORT) {
		      char[] charray = field.getAsChars();
		      value = new long[charray.length];
		      for (int i = 0; i < charray.length; i++) {
		        value[i] = (long)(charray[i] & 0xffff);
		      }
		    } else if (field.getType() == TIFFField.TIFF_LONG) {
		      value = field.getAsLongs();
		    } else {
		      throw new RuntimeException();
		    }

		    return value;
		  }
		  /**
		   * The byte order follows isBigEndian, which only the hotspot branch of readImage sets.
		   */
		  private int  readUnsignedShort(SeekableStream stream) throws IOException{
			  if(this.isBigEndian) return stream.readUnsignedShort();
			  return stream.readUnsignedShortLE();
		  }
		  private long readUnsignedInt(SeekableStream stream) throws IOException{
			  if(this.isBigEndian) return stream.readUnsignedInt();
			  return stream.readUnsignedIntLE();
		  }
		public int getHeight() {
			return this.inHeight;
		}
		
		public int getWidth() {
			return this.inWidth;
		}

		/**
		 * Returns the live array, not a copy.
		 */
		public byte[] getBdata() {
			return bdata;
		}

		/**
		 * Does not change inWidth or inHeight; produce expects the array to hold
		 * ((inWidth+7)/8)*inHeight bytes.
		 */
		public void setBdata(byte[] bdata) {
			this.bdata = bdata;
		}

}

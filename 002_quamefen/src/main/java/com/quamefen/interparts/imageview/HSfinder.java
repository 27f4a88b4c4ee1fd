/*
 * Splits a byte array holding an image file with an optional hotspot trailer into the plain image
 * bytes and a list of hotspots. readFile checks whether the array ends with the marker string; if
 * it does, processHotspots reads a 4-byte size in front of the marker, copies that many bytes
 * before it as the hotspot block and keeps the rest as image data. processHotspot decodes each
 * record and setHotspot turns it into a hotspot through HSFactory. Any out-of-range read resets to
 * no hotspots and returns the whole input as image data. getHotspots and getHSAvailible reflect
 * the data only after readFile has run.
 */
package com.quamefen.interparts.imageview;

import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Finds Hotspot infomations inside an Image file
 */
public class HSfinder {

	final String HS_ENCODING = "ISO-8859-1";
	final String hsString="LEX-COM HOTSPOTS";
  final byte[] HS=hsString.getBytes();

  /**
   * Byte[] of image and hotspot information
   */
	private byte[] fileData=null;
	/**
	 * reference to parent
	 */
  private ImageView parent=null;
	/**
	 * Byte[] of image data
	 */
	private byte[] imageData=null;
	/**
	 * flag, true if HS information of and image file is found
	 */
  private boolean hotspot;

	/**
	 * Vector of hotspots
	 */
	private Vector hotspots = new Vector();

	/**
	 * Constructs the HSfinder
	 * @param	fileData	the readed values of a file
   * @param parent  the parent imageview, which imagemodel needs to be notified
	 */
  HSfinder(byte[] fileData, ImageView parent){
	  // The parent supplies the default shape; an instance made with the other constructor has
	  // none and so always produces RectangleHS objects.
	  this.fileData=fileData;
    this.parent = parent;
	}

  public HSfinder(byte[] fileData){
    this.fileData=fileData;
  }

	/**
	 * Checks wether an image file has HS information
	 * @return byte[] containing the image information only
	 */
  public byte[] readFile() {

		// check, if the string LEX-COM HOTSPOTS is appended to the image
		hotspot=true;

    // Compares the last HS.length bytes with the marker from front to back; the length test also
    // stops arrays shorter than the marker from being indexed.
    for (int i=0;i<HS.length;i++) {
      if (fileData.length<HS.length || fileData[fileData.length-(HS.length-i)]!=HS[i]) {
			  hotspot=false;
				System.out.println("No Hotspots appended");
				imageData=fileData;
				return imageData;
			}
    }

    return processHotspots();
	}

	private byte[] processHotspots() {

		byte[] hsData=null;  // Bytes of HS information
		byte[] endFile=new byte[HS.length];
		int sizeData=0;  // size of HS information


		try {
			// The size word sits directly before the marker, and the byte nearest the marker is
			// passed as the most significant, so the word is read little-endian: bytes 10 00 00 00
			// in file order give 16.
			sizeData=wordToInteger(fileData[fileData.length-HS.length-1],
                              fileData[fileData.length-HS.length-2],
                              fileData[fileData.length-HS.length-3],
                              fileData[fileData.length-HS.length-4]);

      // Rejects sizes that reach past the start of the array; the thrown exception lands in the
      // IndexOutOfBoundsException handler below.
      if (sizeData<0 || sizeData>fileData.length-HS.length-4) {
        throw new ArrayIndexOutOfBoundsException(sizeData);
      }

      hsData=new byte[sizeData];
			// With 1000 bytes, a 16-byte marker and size 100, the hotspot block is bytes 880 to
			// 979 and the image data is bytes 0 to 879.
			System.arraycopy(fileData,fileData.length-HS.length-4-sizeData,hsData,0,sizeData);
      imageData=new byte[fileData.length-sizeData-HS.length-4];
			System.arraycopy(fileData,0,imageData,0,fileData.length-HS.length-4-sizeData);

			//  get HS information
			//  first is number of HS
			int countHS=wordToInteger(hsData[3],hsData[2],hsData[1],hsData[0]);

			// The block opens with a little-endian hotspot count; zero or a negative count adds
			// nothing but still returns the split image data.
			if (countHS>0) {

        System.out.println(countHS+" Hotspots appended ");

        // Records start after the 4-byte count, and each call returns the offset of the next
        // record.
        int pointer=4;
        for (int i=0;i<countHS;i++) {
          pointer=processHotspot(hsData,pointer);
        }

      }
		} catch (IndexOutOfBoundsException e) {
			// A truncated or malformed block discards any hotspots already decoded and falls back
			// to the full input as image data.
			setNoHS();
			System.out.println("Ung\u00fcltige Hotspot Information");
			return imageData;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}

		return imageData;

	}

  /**
   * Each record holds left, top, right and bottom as little-endian words, then an id length word
   * and its bytes, a second length word and its bytes, then one extra byte; the stored lengths
   * count one trailing byte that is left out of each string, so a length of 4 gives 3 characters
   * and advances 4 bytes.
   */
  private int processHotspot(byte[] hsData, int offset) throws UnsupportedEncodingException {
    int hsLeft  =wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;
    int hsTop   =wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;
    int hsRight =wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;
    int hsBottom=wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;

    int hsIdLength=wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;

    // A length of zero or below gives an empty id.
    String hsIdString=(hsIdLength <= 0) ? "" : new String(hsData, offset, hsIdLength - 1, HS_ENCODING /* should not throw exception */);
    offset+=hsIdLength;

    int hsSimLength=wordToInteger(hsData[offset+3],hsData[offset+2],hsData[offset+1],hsData[offset+0]);
    offset+=4;

    // Only a zero length yields an empty string here, and then the offset does not move.
    String hsSimString=(hsSimLength==0) ? "" : new String(hsData, offset, hsSimLength-1, HS_ENCODING /* should not throw exception */);
    offset+=hsSimLength;
    // Skips the single byte that ends every record.
    offset++;

    // Right and bottom become width and height, e.g. 10, 20, 110, 70 gives a 100 by 50 box; the
    // second string is used as the href.
    setHotspot(hsLeft, hsTop, hsRight-hsLeft, hsBottom-hsTop, hsIdString, hsSimString);

    return offset;
  }
  
  /**
   * Returns true if a hotspot description is found.
   * 
   */
  public boolean getHSAvailible() {
  	return hotspot;
  }

	/**
	 * Converts 4 bytes in an integer value
	 * @param Bytes
	 * @return int
	 */
	private int wordToInteger(byte msb,byte smsb, byte tmsb, byte lsb) {
		// Builds a big-endian int from the four arguments, masking each byte to 0..255 to undo
		// sign extension; a top byte of 0x80 or more gives a negative result, which the size check
		// rejects.
		int result=0;
		result=(msb&0xff)<<24;
		result+=(smsb&0xff)<<16;
		result+=(tmsb&0xff)<<8;
		result+=lsb&0xff;

		return result;
	}

	/**
	 * Gets the hotspots of the image
	 * @return Vector hotspots
	 */
	public Vector getHotspots() {
		return hotspots;
	}

	/**
	 * Puts Hotspot Information to a vector
	 * @param	int left
	 * @param int top
	 * @param int width
	 * @param int heigth
	 * @param String key
	 * @param String simult
	 */
	private void setHotspot(int left, int top, int width, int heigth, String key, String simult){
		Hotspot hs;
		if (parent != null) {
			// Every hotspot starts with the default highlighted color, whatever shape the parent
			// selects.
			hs = new HSFactory(parent.getDefaultHostspotShape()).generateHotspot(key, simult, Hotspot.defaultHighlightedColor, new Rectangle(left, top, width, heigth));
		} else {
			hs = new HSFactory("Rectangle").generateHotspot(key, simult, Hotspot.defaultHighlightedColor, new Rectangle(left, top, width, heigth));
		}
		hotspots.addElement(hs);
	}

	/**
	 * Resets to the state without hotspots
	 */
	private void setNoHS(){
		// Clears the flag and all hotspots and makes the whole input the image data, so the
		// getters agree with the fallback result.
		hotspot=false;
		hotspots.removeAllElements();
    imageData=fileData;
	}

}

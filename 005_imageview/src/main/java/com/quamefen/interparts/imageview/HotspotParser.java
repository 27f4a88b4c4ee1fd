package com.quamefen.interparts.imageview;

import java.awt.Rectangle;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Splits image bytes from an appended hotspot trailer. Layout from the end: the 16 signature
 * bytes, a 4-byte little-endian block length, then the block itself just before them.
 */
public class HotspotParser {
	
	final String charsetName = "ISO-8859-1";
	final String signature = "LEX-COM HOTSPOTS";
	final byte[] signatureBytes = signature.getBytes();
	
	private byte[] data = null;	// original imagebytes potentially containing a hotspot trailer
	private ImageView imageView = null;
	private byte[] imageBytes = null; // imagebytes for the image, removing the hotspot trailer
	private boolean hotspotsFound;

	private Vector hotspots = new Vector();


	HotspotParser(byte[] d, ImageView view) {
		data = d;
		imageView = view;
	}
	


	public byte[] extractImageBytes(){

		// Stays true only if the signature matches and the trailer parses. Otherwise the whole
		// input is returned as the image.
		hotspotsFound = true;

		//Check if we can find our string identifier at the end of the image
		if( data.length < 16 ) {
			hotspotsFound = false;
			System.out.println("No Hotspots appended");
			imageBytes = data;

			return imageBytes;
		}

		for(int i=0; i < 16; i++){
			if ( data[data.length  - (16 - i)] != signatureBytes[i] ) {
				hotspotsFound = false;
				System.out.println("No Hotspots appended");
				imageBytes = data;

				return imageBytes;
			}
		}

		return parseTrailer();
	}
	



	private byte[] parseTrailer() {

		byte[] hScombined = null;
		byte[] hSdata = new byte[16];

		int l = 0;

		try{
			l = bytesToInt(data[data.length-17], data[data.length-18], data[data.length-19], data[data.length-20]);

			if( l < 0 || l > data.length - 20 )
				throw new ArrayIndexOutOfBoundsException(l);

			hScombined = new byte[l];

			System.arraycopy(data, data.length - 20 - l, hScombined, 0, l); //copy the hotspot block after the image.
			
			// With 1000 bytes and l=100: image 0..879, block 880..979, length 980..983, signature
			// 984..999.
			imageBytes = new byte[(data.length - l) - 20];

			System.arraycopy(data, 0, imageBytes, 0, (data.length - 20) - l); //copy the image part to the buffer
			
			int cursor = 0;
			int nrOfHotspots = 0;
	
			// The block starts with a little-endian hotspot count. Zero or a negative count adds
			// no hotspots.
			nrOfHotspots = bytesToInt(hScombined[3], hScombined[2], hScombined[1], hScombined[0]);
			cursor = 4;
	
			if( nrOfHotspots > 0) {
				System.out.println(nrOfHotspots + " Hotspots appended " );
				for( int i=0; i<nrOfHotspots; ++i ) {
					cursor = readHotspot( hScombined, cursor );
				}
			}
			
		} catch(ArrayIndexOutOfBoundsException iobe) {
			// Any read past the block end discards the hotspots already read and keeps the full
			// input as the image.
			reset();
			System.out.println("Ungültige Hotspot Information");
			return imageBytes; //Return the original bytes unchanged
		} catch (UnsupportedEncodingException e) {
			// ISO-8859-1 is a charset every Java platform must support.
			throw new RuntimeException( e.toString() );
		}
		
		return imageBytes;
	}
	


	/** reads a hotspot from the data and adds it
	 * using the HotspotBuilder
	 * parameter cursor: start position of the hotspot record
	 * returns the next readable byte
	 * @throws UnsupportedEncodingException */
	private int readHotspot( byte[] data, int cursor ) 
		throws UnsupportedEncodingException {

		int xl = 0;
		int yl = 0;
		int xh = 0;
		int yh = 0;

		String id = null;
		String desc = null;

		int l = 0;

		//Read xl  value
		xl = bytesToInt(data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;

		//Read yl value
		yl = bytesToInt(data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;

		//Read xh value 
		xh = bytesToInt(data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;

		//Read yh
		yh = bytesToInt(data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;

		// read id
		l = bytesToInt( data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;
		// Throws ArrayIndexOutOfBoundsException when fewer than l bytes remain, which parseTrailer
		// catches.
		checkLength( data, cursor, l );
		if( l <= 0 )
			id = "";
		else
			id = new String( data, cursor, l-1, charsetName );

		cursor += l;

		// read desc
		l = bytesToInt( data[cursor + 3], data[cursor + 2], data[cursor + 1], data[cursor]);
		cursor += 4;
		checkLength( data, cursor, l );
		if( l == 0 )
			desc = "";
		else
			desc = new String( data, cursor, l-1, charsetName );

		cursor += l;

		// Corner coordinates become a width and height, e.g. xl=10, xh=50 gives width 40.
		addHotspot( xl, yl, xh - xl, yh - yl, id, desc );
		
		// skip one trailing byte after the record
		return cursor+1;
	}



	private void checkLength( byte[] data, int cursor, int l ) {
		if( l < 0 || l > data.length - cursor )
			throw new ArrayIndexOutOfBoundsException(l);
	}



	public boolean hasHotspots() {
		return hotspotsFound;
	}
	


	private int bytesToInt(byte b3, byte b2, byte b1, byte b0) {
		// b3 is the most significant byte: (0,0,1,2) gives 258.
		return (((b3 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b1 & 0xff) << 8) + ((b0 & 0xff) << 0));
	}
	


	public Vector getHotspots(){
		return hotspots;
	}
	


	private void addHotspot(int x, int y, int width, int height,
			String id, String description) {

		Hotspot hs = new HotspotBuilder( imageView.getDefaultHostspotShape() ).
			build(id, description, Hotspot.defaultColor,
					new Rectangle(x, y, width, height));

		hotspots.addElement(hs);
	}



	private void reset() {
		hotspotsFound = false;
		hotspots.removeAllElements();
		imageBytes = data;
	}
}

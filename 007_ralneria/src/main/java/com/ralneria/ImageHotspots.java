/*
 * Reads hotspot records from a seekable stream, scales them to the displayed image size, and
 * handles hit testing and highlighting for an applet. ReadHotspots must run first; setImageSize
 * and then setCurrentSize fill ScaledHotspotRect, which all drawing, hit testing and repaint code
 * read. The selection is held as a key string (selectHsStr), so every hotspot sharing that key is
 * highlighted together. The hovered hotspot is held as an index (activeHsNr) and drawn in XOR
 * mode, so drawing it a second time erases it.
 */
package com.ralneria;

import com.ralneria.codec.SeekableStream;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Liest Hotspots aus dem Datenstrom ein und stellt verschiedene Methoden
 * zum Auswerten bzw. Zeichnen zur Verfügung
 */

public class ImageHotspots {
	protected int inWidth, inHeight;		// Bildgroesse orig.
	protected int outWidth, outHeight;		// Bildgroesse skaliert
	protected int dispWidth, dispHeight;	// Darstellfläche
	protected int offsetx, offsety;			// Translationskorrektur
	protected int Shape = 1;				// Rect oder Kreis oder Ellipse
	protected int PickWidth = 2;			// Breite selektierte Hotspots
	protected int MoveWidth = 2;			// Breite "bewegte" Hotspots
	protected int nHotspots = 0;			// Anzahl Hotspots
	protected Rectangle HotspotRect[] = null;
	protected Rectangle ScaledHotspotRect[] = null;
	protected String HotspotKey[] = null;
	protected String HotspotSim[] = null;
	protected byte HotspotKennzeichen[] = null;
	private boolean isBigEndian = false;

    // Verschiedene Farben für Hervorhebung und so
	protected Color PickColor, MoveColor, XorColor;
	protected String selectHsStr="";
	protected int activeHsNr = -1;

    // Einlesen Hotspots
	void ReadHotspots(int nHS, SeekableStream inp, boolean isbigendian) {
		// The byte order flag is stored here because the private 16-bit reader consults it for
		// every field of every record.
		nHotspots = nHS;
		isBigEndian = isbigendian;
		HotspotRect = new Rectangle[nHotspots];
		HotspotKey = new String[nHotspots];
		HotspotSim = new String[nHotspots];
		HotspotKennzeichen = new byte[nHotspots];
		ScaledHotspotRect = new Rectangle[nHotspots];
		for (int i=0; i<nHotspots; i++) {
    		ReadHotspot(i, inp);
		}
	}

	/**
	 * Each record holds a skipped 16-bit value, x, y, width and height as 16-bit values, a length
	 * byte with up to 33 key bytes, a length byte with up to 26 Sim bytes, one Kennzeichen byte
	 * and one filler byte.
	 */
	void ReadHotspot(int n, SeekableStream in) {
		try {
			readUnsignedShort(in);
			int xpos = readUnsignedShort(in);
			int ypos = readUnsignedShort(in);
			int width= readUnsignedShort(in);
			int height=readUnsignedShort(in);
			HotspotRect[n] = new Rectangle(xpos, ypos, width, height);

			byte byts[] = new byte[35];
			byts[0] = 0;
			byte bysim[] = new byte[28];
			bysim[0] = 0;

			byte key = in.readByte();
			// Bytes are signed, so a length byte of 0xC8 reads as -56 and is treated as 0, like
			// any value above 33; no string bytes are consumed for it then.
			if ((key > 33) || (key < 0)) key = 0;
			if (key > 0) {
				for (int i=0; i<key; i++) byts[i] = in.readByte();
                // The buffer has 35 slots, so index 33 still fits; the terminator is not part of
                // the String because only key bytes are used.
                byts[key] = 0;
			}
			byte sim = in.readByte();
			if ((sim > 26) || (sim < 0)) sim = 0;
			if (sim > 0) {
				for (int i=0; i<sim; i++) bysim[i] = in.readByte();
                bysim[sim] = 0;
            }
			HotspotKey[n] = new String(byts, 0, key);
			HotspotSim[n] = new String(bysim, 0, sim);

			byte enently = in.readByte();
			// Only the lowest two bits are kept, so values range from 0 to 3.
			HotspotKennzeichen[n] = (byte)(enently & 0x03);

			in.readByte();	// Füller eat
			System.out.println("Hotspot "+Integer.toString(n)+": Key "+HotspotKey[n]+" | "+
			 Integer.toString(HotspotRect[n].x)+","+Integer.toString(HotspotRect[n].y)+","+
			 Integer.toString(HotspotRect[n].width)+","+Integer.toString(HotspotRect[n].height));
		}
		catch(IOException e) {
			System.out.println("IO Exception "+e.getMessage());
			// Missing entries are filled in so that the later equals calls on keys and the
			// rectangle reads do not hit null.
			if (HotspotRect[n] == null) HotspotRect[n] = new Rectangle();
			if (HotspotKey[n] == null) HotspotKey[n] = "";
			if (HotspotSim[n] == null) HotspotSim[n] = "";
		}
	}


	// Einstellen aktuelle Image-Grösse

	public void setCurrentSize(int ow, int oh, int dw, int dh) {
		outWidth  = ow;
		outHeight = oh;
		dispWidth = dw;
		dispHeight= dh;
		// The scaled image is centred in the display area; with dispWidth 800 and outWidth 600,
		// offsetx is 100.
		offsetx = (dispWidth - outWidth) / 2;
		offsety = (dispHeight - outHeight) / 2;
		// With no input size set, the scaled rectangles are left unset and later drawing or hit
		// testing would read null entries.
		if ((inWidth == 0) || (inHeight == 0)) return;
		double fx = (double)outWidth / (double)inWidth;
		double fy = (double)outHeight / (double)inHeight;
        for (int i=0; i<nHotspots; i++) {
        	// Adding 0.5 rounds to the nearest pixel; with inWidth 1000, outWidth 500 and x 101,
        	// 50.5 + 0.5 gives 51.
        	int x = (int) (HotspotRect[i].x * fx + 0.5);
        	int y = (int) (HotspotRect[i].y * fy + 0.5);
        	int width = (int) (HotspotRect[i].width * fx + 0.5);
        	int height= (int) (HotspotRect[i].height* fy + 0.5);
        	ScaledHotspotRect[i] = new Rectangle(x,y,width,height);
		}
	}

	// Einstellen Input Bildgrösse

	public void setImageSize(int iw, int ih) {
		inWidth = iw;
		inHeight = ih;
	}

	// Einstellen verschiedener Farben und Shapes

	public void setShapeAndColors(int shp, Color pickcol, Color movecol, Color xorcol) {
		Shape      = shp;
		PickColor  = pickcol;
		MoveColor  = movecol;
		XorColor   = xorcol;
	}

	// Zeichnen der Hotspots
	// zuerst die markierten, dann die bewegten

	public void drawHotspots(Graphics g) {
		Color color_save = g.getColor();

		g.setColor(PickColor);
        for (int i=0; i<nHotspots; i++) {
			// Selected hotspots are drawn in normal paint mode in PickColor first, so the XOR
			// hover outline drawn afterwards lies on top.
			if (HotspotKey[i].equals(selectHsStr)) {
				drawHotspot( g, ScaledHotspotRect[i], PickWidth, false );
			}
		}
		g.setColor(color_save);
        for (int i=0; i<nHotspots; i++) {
			if (i == activeHsNr) {
				// The hovered hotspot is drawn with XorColor when it is also selected, matching
				// the mode used in mouseMove and mouseExited so repeated XOR draws cancel.
				if (HotspotKey[i].equals(selectHsStr)) g.setXORMode(XorColor);
				else g.setXORMode(MoveColor);
				drawHotspot( g, ScaledHotspotRect[i], MoveWidth, true );
				g.setPaintMode();
			}
		}
	}

	// Zeichnen eines bestimmten Hotspots

	void drawHotspot(Graphics g, Rectangle hsr, int nl, boolean xor) {
		Rectangle hr = hsr;
		// On a scaled image smaller than 300 by 300 pixels every outline is one line thick.
		if ((outWidth < 300) && (outHeight < 300)) nl = 1;
		for (int i=0; i < nl; i++) {
			if (Shape == 0) g.drawRect(hr.x+offsetx,hr.y+offsety,hr.width,hr.height);
			else if (Shape == 1) {
				int width = hr.width;
				int height= hr.height;
				// The circle is centred on the rectangle with a diameter equal to the mean side; a
				// 40 by 20 hotspot gives a diameter of 30 and radius 15.
				int cx= hr.x + offsetx + width/2;
				int cy= hr.y + offsety + height/2;
				int diam = (width+height)/2;
				int R = diam/2;
				g.drawOval(cx-R, cy-R, diam, diam);
			}
			else if (Shape == 2) g.drawOval(hr.x+offsetx,hr.y+offsety,hr.width,hr.height);
			// Each further pass grows the shape by one pixel per side, so the outline thickens
			// outward; Shape values other than 0, 1 and 2 draw nothing.
			if (i < nl-1) hr = RectInflate(hr);
		}
	}

	// Inflate eines Rechtecks um 1 Pixel je Seite

	public Rectangle RectInflate(Rectangle r) {
		int x = r.x;
		int y = r.y;
		int width = r.width;
		int height= r.height;
		--x; --y;
		width += 2;
		height += 2;
		return new Rectangle(x,y,width,height);
	}

	// Mouse Move: Auswerten des aktuellen Hotspots

	public boolean mouseMove(int x, int y, Graphics g) {
		int hsn = activeHsNr;
		activeHsNr = ActiveHotspot(x, y);
		// Returns true only when the hovered hotspot changed; g must paint onto the same surface
		// as earlier calls, or the XOR erase will not cancel the previous outline.
		if (hsn == activeHsNr) return false;
		if (hsn != -1) {
			if (HotspotKey[hsn].equals(selectHsStr)) g.setXORMode(XorColor);
			else g.setXORMode(MoveColor);
			// Redrawing the previous hotspot in the same XOR colour removes its outline.
			drawHotspot( g, ScaledHotspotRect[hsn], MoveWidth, true );
			g.setPaintMode();
		}
		if (activeHsNr != -1) {
			if (HotspotKey[activeHsNr].equals(selectHsStr)) g.setXORMode(XorColor);
			else g.setXORMode(MoveColor);
			drawHotspot( g, ScaledHotspotRect[activeHsNr], MoveWidth, true );
			g.setPaintMode();
		}
		return true;
	}

	public boolean mouseExited(int x, int y, Graphics g) {
		int hsn = activeHsNr;
		activeHsNr = -1;
		if (hsn == activeHsNr) return false;
		if (hsn != -1) {
			if (HotspotKey[hsn].equals(selectHsStr)) g.setXORMode(XorColor);
			else g.setXORMode(MoveColor);
			drawHotspot( g, ScaledHotspotRect[hsn], MoveWidth, true );
			g.setPaintMode();
		}
		return true;
	}

	// Setzen Hotspot von Extern her

	public boolean setHotspot(String s, Applet app) {
		// An empty string stands for no selection; the old and the new key regions are both
		// repainted.
		if (selectHsStr.equals(s)) return false;
		String lastHS = selectHsStr;
		selectHsStr = s;
		if (!lastHS.equals("")) repaint(lastHS, app);
		if (!selectHsStr.equals("")) repaint(selectHsStr, app);
		return true;
	}

	// Mouse Button hoch: Auswerten des aktuellen Hotspots

	public boolean mouseClicked(int x, int y, Graphics g, Applet app) {
		String lastHS = selectHsStr;
		int n = ActiveHotspot(x, y);
		// A click outside every hotspot clears the selection.
		if (n == -1) selectHsStr = "";
		else selectHsStr = HotspotKey[n];
		if (lastHS.equals(selectHsStr)) return false;
		if (!lastHS.equals(""))  repaint(lastHS, app);
		if (!selectHsStr.equals("")) repaint(selectHsStr, app);
		return true;
	}

	// Repaint der Gebiete, die gerade markiert werden (Alt bzw. Neu)
	// Nur so gross wie jeweiliger Hotspot

	public void repaint(String s, Applet app) {
        for (int i=0; i<nHotspots; i++) {
			if (HotspotKey[i].equals(s)) {
				int x = ScaledHotspotRect[i].x;
				int y = ScaledHotspotRect[i].y;
				int width = ScaledHotspotRect[i].width;
				int height= ScaledHotspotRect[i].height;
				int cx= x + offsetx + width/2;
				int cy= y + offsety + height/2;
				int l, t;
				if (Shape == 1) {
					// The region is widened by PickWidth per side to cover the thick outline;
					// PickWidth 2 on a 40 by 20 circle gives 34.
					int diam = (width+height)/2 + PickWidth*2;
					int R = diam/2;
					l = cx-R; t = cy-R; width = diam; height = diam;
				}
				else {
					l = cx - width/2 - PickWidth;
					t = cy - height/2 - PickWidth;
					// Halving and doubling keeps the box symmetric about the centre; width 41 with
					// PickWidth 2 gives (20 + 2) * 2 = 44.
					width = (width/2 + PickWidth)*2; height = (height/2 + PickWidth)*2;
				}
				app.repaint(l,t,width,height);
			}
		}
	}

	// Auswertung Clickpos gegen Position der Hotspots

	public int ActiveHotspot(int x, int y) {
		int activeHotspot = -1;
		int nSel = 0;
		for (int i=0; i<nHotspots; i++) {
    		if (PtInHotspot(i, x, y)) nSel++;
		}
		if (nSel != 0) {
			int distance = 5000;
			// When several hotspots contain the point, the one whose centre is nearest wins; on
			// equal distances the lower index is kept because the comparison is strict.
			for (int i=0; i<nHotspots; i++) {
    			if (PtInHotspot(i, x, y)) {
					int dis = GetDistance(i, x, y);
					// The first hit is always taken, so the starting distance of 5000 only matters
					// for later hits.
					if ((activeHotspot == -1) || (dis < distance)) {
						activeHotspot = i;
						distance = dis;
					}
				}
			}
		}
		return activeHotspot;
	}

	// Auswertung Hotspot : Ist Position innerhalb oder nicht

	public boolean PtInHotspot(int n, int x, int y) {
		int x1 = ScaledHotspotRect[n].x;
		int y1 = ScaledHotspotRect[n].y;
		int width = ScaledHotspotRect[n].width;
		int height= ScaledHotspotRect[n].height;

		double xc = x1 + offsetx + width/2;
		double yc = y1 + offsety + height/2;	// Mittelpos Hotspot
		double dx = x - xc;						// Abweichung x
		double dy = y - yc; 					// Abweichung y

		if (Shape == 1) {
			// The radius uses integer division before the conversion to double, so a 40 by 20
			// hotspot gets radius 15.
			double R = (width+height)/2 / 2;	// Kreisradius
			dx = dx / R;					// Auf Einheitsmass
			dy = dy / R;
			if ((dx*dx + dy*dy) <= 1) return true;
		}
		else if (Shape == 2) {
			width /= 2;						// HalbAchsen
			height /= 2;
			// Dividing by the half-axes maps the ellipse onto the unit circle, so the point is
			// inside when the squared sum is at most 1.
			dx = dx / width;				// Auf Einheitsellipse
			dy = dy / height;
			if ((dx*dx + dy*dy) <= 1) return true;
		}
		else {
			// For rectangles, the distance from the centre is compared against the half extents.
			if (dx < 0) dx = -dx;
			if (dy < 0) dy = -dy;
			if ((dx <= width/2) && (dy <= height/2)) return true;
		}
		return false;
	}

	// Distanz Punkt HotspotMitte

	public int GetDistance(int n, int x, int y) {
		int xc = ScaledHotspotRect[n].x + offsetx + ScaledHotspotRect[n].width/2;
		int yc = ScaledHotspotRect[n].y + offsety + ScaledHotspotRect[n].height/2;
		int dx = xc - x;
		int dy = yc - y;
		// The squared distance is returned without a root, which keeps the same order for the
		// nearest-centre comparison.
		int distance = dx*dx + dy*dy;
		return distance;
	}

	// 16-Bit ohne Vorzeichen abhängig von isBigEndian
	private int readUnsignedShort(SeekableStream in) throws IOException {
		// The byte order comes from the flag set in ReadHotspots.
		if(isBigEndian) return in.readUnsignedShort();
		return in.readUnsignedShortLE();
	}

	// 32-Bit ohne Vorzeichen abhängig von isBigEndian
	private long readUnsignedInt(SeekableStream in) throws IOException {
		if(isBigEndian) return in.readUnsignedInt();
		return in.readUnsignedIntLE();
	}

	// Getters

	public Rectangle getHotspotRect(int which) {
		// An index out of range returns null here, an empty string for the key and Sim getters,
		// and 0 for Kennzeichen.
		if((which >= 0) && (which < nHotspots)) return HotspotRect[which];
		return null;
	}

	public String getHotspotKey(int which) {
		if((which >= 0) && (which < nHotspots)) return HotspotKey[which];
		return "";
	}

	public String getHotspotSim(int which) {
		if((which >= 0) && (which < nHotspots)) return HotspotSim[which];
		return "";
	}

	public byte getHotspotKennzeichen(int which) {
		if((which >= 0) && (which < nHotspots)) return HotspotKennzeichen[which];
		return 0x00;
	}

	public int getNumHotspots() {
		return nHotspots;
	}
}

/*
 * Holds one rounded-rectangle hotspot with fixed 25-pixel corner arcs. The geometry is handled as
 * in the rectangle hotspot: normR stays in source coordinates, scale builds a copy per view, and
 * each paint shifts the stored copy and then restores it. Only the Graphics paint draws rounded
 * corners; the pixel-array paints draw plain rectangles. contains tests the corners against
 * quarter ellipses, so points in the cut-off corners miss.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class RoundRectHS extends Hotspot
{
	/** Ursprungs-Geometrie */
	public Rectangle normR;
	
	/** Skalierte Geometrie */
	private Rectangle scaledR;
	
	/** Skalierte Geometrie (Lupe) */
	private Rectangle lupeR;

	/**
	 * The arc sizes do not scale with the view, so they stay 25 pixels at every zoom.
	 */
	int arcWidth = 25;
	
	int arcHeight = 25;

	public RoundRectHS (String id, String href, Color selectedColor) 
	{
		setID (id);
		setHRef (href);
		setSelectedColor (selectedColor);
		normR = new Rectangle ();
	}

	public void scale ( int wFact, int hFact, int wRel, int hRel, boolean lupe)
	{
		Rectangle rect = new Rectangle (
			normR.x*wFact/wRel, normR.y*hFact/hRel, normR.width*wFact/wRel, normR.height*hFact/hRel);
		if ( lupe )
			lupeR = rect;
		else
			scaledR = rect;
	}

	public void paint (Graphics ig, int style, boolean selected, boolean lupe, int offX, int offY)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		Rectangle usedR = scaledR;
		if ( sel == null )
			return;
		if ( lupe )
			usedR = lupeR;
		// scale must have run for the chosen view, otherwise usedR is null here.
		usedR.translate(offX, offY);

		ig.setColor(sel);
		if ( style == 1 )
		{
			// Four rounded outlines at shifts (0,0), (1,0), (1,1) and (0,1) give a line two pixels
			// thick. The last translate returns to the start.
			ig.drawRoundRect (usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight);
			usedR.translate (1, 0);
			ig.drawRoundRect ( usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight );
			usedR.translate (0, 1);
			ig.drawRoundRect ( usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight );
			usedR.translate (-1, 0);
			ig.drawRoundRect ( usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight );
			usedR.translate (0, -1);
		}
		else 
		if (style == 0 )
			ig.drawRoundRect (
				usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight);
		else if ( 2 == style ) 
		{
			if ( 2 == style ) 
				ig.setColor (getAlwaysVisibleColor());
			ig.drawRoundRect (
				usedR.x, usedR.y, usedR.width, usedR.height, arcWidth, arcHeight);
		}
		// This restores the stored rectangle for contains and getBoundingBox.
		usedR.translate (-offX, -offY);
	}

	public void paint (
		int[] pixels, int width, int style, boolean selected, boolean lupe, int offX, int offY)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		int c = sel.getRGB();
		Rectangle usedR = scaledR;
		if ( lupe )
			usedR = lupeR;
		usedR.translate (offX, offY);
		if ( style == 1 )
		{
			// The pixel-array outline is square-cornered; arcWidth and arcHeight play no part
			// here.
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (1, 0);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (0, 1);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (-1, 0);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (0, -1);
		}
		else if ( style == 0 )
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		else if ( 2 == style ) 
		{
			if ( 2 == style ) 
				c = getAlwaysVisibleColor().getRGB();
			PixelTools.drawRect(pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		}
		usedR.translate (-offX, -offY);
	}

	public void paint (
		int[] pixels, int width, int style, boolean selected, boolean lupe, int offX, int offY, float bmTransp)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		int c = sel.getRGB();
		Rectangle usedR = scaledR;
		if ( lupe )
			usedR = lupeR;
		usedR.translate (offX, offY);
		if ( style == 1 )
		{
			if (bmTransp > 0)
				PixelTools.drawSemiTransparentRect (
					pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height, bmTransp);
			else
				PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			// After the first outline, the other four use defaultSelectedColor, or
			// fallbackSelectedColor when that is null. The fourth is drawn back over the first.
			c = null == defaultSelectedColor ? fallbackSelectedColor.getRGB() : defaultSelectedColor.getRGB();
			usedR.translate (1, 0);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (0, 1);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (-1, 0);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			usedR.translate (0, -1);
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		}
		else if ( style == 0 )
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		else if ( 2 == style ) 
		{
			if ( 2 == style ) 
				c = getAlwaysVisibleColor().getRGB();
			PixelTools.drawSemiTransparentRect (
				pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height, bmTransp);
		}
		usedR.translate (-offX, -offY);
	}

	/** Prüft, ob der Punkt im skalierten Hotspot-Bereich liegt.
	 */
	public boolean contains (int ix, int iy)
	{
		// The bounding test also rejects every point when the width or height is zero.
		if ( !scaledR.contains (ix, iy) )
			return false;
		double x = ix, y = iy;
		double rrx0 = scaledR.x;
		double rry0 = scaledR.y;
		double rrx1 = rrx0 + scaledR.width;
		double rry1 = rry0 + scaledR.height;
		// aw and ah are the corner radii: half the arc, capped at half the side. With arc 25 and
		// width 100, aw is 12.5.
		double aw = Math.min (scaledR.width, Math.abs (this.arcWidth)) / 2.0;
		double ah = Math.min (scaledR.height, Math.abs (this.arcHeight)) / 2.0;
		// Check for coordinates inside central rectangular area...
		if (x >= (rrx0 += aw) && x < (rrx0 = rrx1 - aw)) return true;
		// The x test above and this y test each return true for points in a central band.
		// Otherwise their assignments leave rrx0 and rry0 at the centre of the nearer corner
		// ellipse: x below x0+aw keeps x0+aw, and x from x1-aw up gets x1-aw. With arc 0, every
		// point in bounds returns true in the x test, so no division by zero follows.
		if (y >= (rry0 += ah) && y < (rry0 = rry1 - ah)) return true;
		// The offset from the corner centre is divided by the radii, so the point hits when it
		// falls inside the unit circle. Example: 100x50 at (0,0), arc 25, point (3,3) gives -0.76
		// on both axes, and 0.5776*2 = 1.1552 > 1, so it misses.
		x = (x - rrx0) / aw;
		y = (y - rry0) / ah;
		return (x*x + y*y <= 1.0);
	}
	
	public Rectangle getBoundingBox()
	{
		// This returns the stored field itself, not a copy.
		return scaledR;
	}

	public String toString() 
	{	
		return "[RoundRectHS:" + getID() + " / " + scaledR;
	}
}

/*
 * Holds one rectangular hotspot: normR keeps the source-image rectangle, and scale builds one copy
 * for the normal view and one for the lupe view. Every paint, whether it draws through Graphics or
 * into an int pixel array through PixelTools, shifts the stored copy by the offset. Each must end
 * with the translate that undoes that shift. contains and getBoundingBox read only the normal-view
 * copy.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class RectangleHS extends Hotspot
{
	/** Ursprungs-Geometrie */
	public Rectangle normR;
	
	/** Skalierte Geometrie */
	private Rectangle scaledR;

	/** Skalierte Geometrie (Lupe) */
	private Rectangle lupeR;

	public RectangleHS (String id, String href, Color selectedColor) 
	{
		setID (id);
		setHRef (href);
		setSelectedColor (selectedColor);
		normR = new Rectangle ();
	}

	/**
	 * x, y, width and height are each scaled as value*fact/rel and truncated: width 50, wFact 3,
	 * wRel 2 gives 75. The lupe flag decides which field gets the new rectangle; the other view
	 * keeps its old one.
	 */
	public void scale (int wFact, int hFact, int wRel, int hRel, boolean lupe)
	{
		Rectangle rect = new Rectangle (
			normR.x*wFact/wRel, normR.y*hFact/hRel, normR.width*wFact/wRel, normR.height*hFact/hRel );
		if ( lupe )
			lupeR = rect;
		else
			scaledR = rect;
	}

	public void paint (Graphics ig, int style, boolean selected, boolean lupe, int offX, int offY)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		Rectangle usedR = scaledR;
		if ( lupe )
			usedR = lupeR;
		// scale must have run for the chosen view, otherwise usedR is null here.
		usedR.translate (offX, offY);

		ig.setColor (sel);
		if ( style == 1 )
		{
			// Four outlines at shifts (0,0), (1,0), (1,1) and (0,1) give a line two pixels thick.
			// The last translate returns to the start.
			ig.drawRect ( usedR.x, usedR.y, usedR.width, usedR.height );
			usedR.translate (1, 0);
			ig.drawRect ( usedR.x, usedR.y, usedR.width, usedR.height );
			usedR.translate (0, 1);
			ig.drawRect ( usedR.x, usedR.y, usedR.width, usedR.height );
			usedR.translate (-1, 0);
			ig.drawRect ( usedR.x, usedR.y, usedR.width, usedR.height );
			usedR.translate (0, -1);
		}
		else if ( style == 0 )
			ig.drawRect (usedR.x, usedR.y, usedR.width, usedR.height);
		else if ( 2 == style ) 
		{
			ig.setColor (getAlwaysVisibleColor());
			ig.drawRect (usedR.x, usedR.y, usedR.width, usedR.height);
		}
		// This restores the stored rectangle, which contains and getBoundingBox rely on.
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
		// Unlike the polygon hotspot, this moves the stored rectangle, not a bounds copy, so the
		// closing translate is required.
		usedR.translate (offX, offY);
		if ( style == 1 )
		{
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
			PixelTools.drawRect(pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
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
			// fallbackSelectedColor when that is null. The fourth is drawn back over the first
			// position.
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
			PixelTools.drawRect(pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		else if ( 2 == style ) 
		{
			// Style 2 always uses the always-visible colour with drawSemiTransparentRect.
			c = getAlwaysVisibleColor().getRGB();
			PixelTools.drawSemiTransparentRect (
				pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height, bmTransp);
		}
		usedR.translate (-offX, -offY);
	}

	/** Prüft, ob der Punkt im skalierten Hotspot-Bereich liegt.
	 */
	public boolean contains (int x, int y)
	{
		// The left and top edges count, the right and bottom edges do not: with x=10 and width 20,
		// columns 10 to 29 hit.
		if ( scaledR.contains (x, y) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public Rectangle getBoundingBox()
	{
		// This returns the stored field itself, not a copy. A caller that changes it also moves
		// the hit area and the painted outline.
		return scaledR;
	}

	public String toString() 
	{
		return "[RectangleHS:"+getID()+" / "+scaledR;
	}
}

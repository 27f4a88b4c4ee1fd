/*
 * Holds one polygon hotspot: normP keeps the shape in source-image coordinates, and scale builds
 * one scaled copy for the normal view and one for the lupe view. scale must run for a view before
 * paint or contains can use that view, since both read only the scaled copies. The Graphics paint
 * draws the real polygon outline. The two pixel-array paints outline only its bounding rectangle
 * through PixelTools.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Polygonförmiger Hotspot-Bereich auf einem Bild.
 */
public class PolygonHS extends Hotspot
{
	/** Ursprungs-Geometrie */
	public Polygon normP;
	
	/** Skalierte Geometrie */
	private Polygon scaledP;
	
	/** Skalierte Geometrie (Lupe) */
	private Polygon lupeP;

	public PolygonHS (String id, String href, Color selectedColor) 
	{
		setID (id);
		setHRef (href);
		setSelectedColor (selectedColor);
		normP = new Polygon ();
	}
	
	/**
	 * Each point becomes coordinate*fact/rel in integer arithmetic, multiplied first and then
	 * truncated: x=200, wFact=300, wRel=400 gives 150. A zero wRel or hRel throws
	 * ArithmeticException, and a product beyond int range wraps. Each call builds a new polygon,
	 * which replaces the previous one for that view only.
	 */
	public void scale(int wFact, int hFact, int wRel, int hRel, boolean isLupe)
	{
		if (isLupe)
		{
			lupeP = new Polygon ();
			for (int i = 0; i < normP.npoints; i++)
				lupeP.addPoint (normP.xpoints[i]*wFact/wRel, normP.ypoints[i]*hFact/hRel);
		}
		else
		{
			scaledP = new Polygon ();
			for (int i = 0; i < normP.npoints; i++)
				scaledP.addPoint (normP.xpoints[i]*wFact/wRel, normP.ypoints[i]*hFact/hRel);
		}
	}


	public void paint (Graphics ig, int style, boolean selected, boolean lupe, int offX, int offY)
	{
		// If the current state has no colour, nothing is drawn.
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		Polygon usedP = scaledP;
		if ( lupe )
			usedP = lupeP;
		// Noch nicht skaliert
		if ( usedP == null )
			return;

		// This moves the stored polygon itself. The final translate undoes it, so contains and
		// later paints see unshifted coordinates again.
		usedP.translate (offX, offY);
		ig.setColor (sel);
		if (style == 0 ) 
			ig.drawPolygon (usedP);
		else if (style == 1 ) 
		{
			// The outline is drawn at shifts (0,0), (1,0), (1,1) and (0,1), which gives a line two
			// pixels thick. The last translate returns to the start position.
			ig.drawPolygon (usedP);
			usedP.translate (1, 0);
			ig.drawPolygon (usedP);
			usedP.translate (0, 1);
			ig.drawPolygon (usedP);
			usedP.translate (-1, 0);
			ig.drawPolygon (usedP);
			usedP.translate (0, -1);
		}
		else if ( 2 == style ) 
		{
			// Style 2 swaps the state colour for the always-visible colour. Any other style value
			// draws nothing but still restores the offset.
			if ( 2 == style ) 
				ig.setColor (getAlwaysVisibleColor());
			ig.drawPolygon (usedP);
		}
		usedP.translate (-offX, -offY);
	}
	
	public void paint (
		int[] pixels, int width, int style, boolean selected, boolean lupe, int offX, int offY)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		int c = sel.getRGB();
		
		// getBounds returns a new Rectangle, so translating it leaves the polygon untouched.
		// scaledP is read even when lupe is true, so it must already be scaled.
		Rectangle usedR = scaledP.getBounds();
		if ( lupe )
			usedR = lupeP.getBounds();
		usedR.translate (offX, offY);
		if ( style == 0 )
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		else if (style == 1 ) 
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
		else if ( 2 == style ) 
		{
			if ( 2 == style ) 
				c = getAlwaysVisibleColor().getRGB();
			PixelTools.drawRect(pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		}
		usedR.translate (-offX, -offY);
	}

	public void paint(
		int[] pixels, int width, int style, boolean selected, boolean lupe, int offX, int offY, float bmTransp)
	{
		Color sel = ( selected ? getSelectedColor() : getHighlightedColor() );
		if ( sel == null )
			return;
		int c = sel.getRGB();
		Rectangle usedR = scaledP.getBounds();
		if ( lupe )
			usedR = lupeP.getBounds();
		usedR.translate (offX, offY);
		if ( style == 0 )
			PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
		else if (style == 1 ) 
		{
			if (bmTransp > 0)
				PixelTools.drawSemiTransparentRect (
					pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height, bmTransp);
			else
				PixelTools.drawRect (pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height);
			// The first outline uses the state colour, or a semi-transparent version when bmTransp
			// > 0. The other four use defaultSelectedColor, or fallbackSelectedColor when that is
			// null. The fourth lands back on the start position, over the first.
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
		else if ( 2 == style ) 
		{
			if ( 2 == style ) 
				c = getAlwaysVisibleColor().getRGB();
			// Style 2 always goes through drawSemiTransparentRect, whatever bmTransp is.
			PixelTools.drawSemiTransparentRect (
				pixels, width, c, usedR.x, usedR.y, usedR.width, usedR.height, bmTransp);
		}
		usedR.translate (-offX, -offY);
	}

	/** Prüft, ob der Punkt im skalierten Hotspot-Bereich liegt.
	 */
	public boolean contains (int x, int y)
	{
		// Only the normal-view polygon is tested, never the lupe one.
		if ( scaledP.contains (x, y) )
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
		// getBounds computes a fresh rectangle on every call.
		return scaledP.getBounds();
	}

	public String toString() 
	{
		return "[PolygonHS:"+getID()+" / "+scaledP;
	}
}

package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Hotspot whose shape is a polygon. basePolygon holds the unscaled points; the normal and
 * highlight polygons are rebuilt from it by scalePolygon and stay null until then.
 */
public class PolygonHotspot extends Hotspot {

	/** unscaled base polygon, the source for the scaled polygons */
	public Polygon basePolygon;
	
	/** normal polygon as scaled to the normal image displayed */
	private Polygon normalPolygon;
	/** scaled polygon for the highlight (HiRes) image */
	private Polygon highlightPolygon;
	
	public PolygonHotspot(String id, String description, Color defaultColor) {
		setId(id);
		setDescription(description);
		setColor(defaultColor);
		basePolygon = new Polygon();
	}

	/** set the polygon scaled to a specific scale factor */
	public void scalePolygon(int numx, int numy, int denx, int deny, boolean highlight) {
		// Each call replaces the chosen polygon. Coordinates use integer division, so they
		// truncate: x=150 with numx=2, denx=3 gives 100.
		if( highlight ) {
			highlightPolygon = new Polygon();
			for( int i=0; i<basePolygon.npoints; ++i )
				highlightPolygon.addPoint( (basePolygon.xpoints[i] * numx) / denx, (basePolygon.ypoints[i] * numy) / deny );	
		} else { 
			normalPolygon = new Polygon();
			for( int i=0; i<basePolygon.npoints; ++i )
				normalPolygon.addPoint( (basePolygon.xpoints[i] * numx) / denx, (basePolygon.ypoints[i] * numy) / deny );	
		}
	}



	/** draw the hotspot shape. uses selected-color if selected and color otherwise.
	 * the highlight shape is used for drawing when highlight is true */
	public void drawPolygon(Graphics g, int style, boolean selected, boolean highlight, int xof, int yof) {
		Color c = null;
		if( selected ) {
			c = getSelectedColor();
		} else {
			c = getColor();
		}
		
		// Nothing is drawn without a color or before the chosen polygon has been scaled.
		if( null == c )
			return;

		Polygon p = normalPolygon;
		if( highlight )
			p = highlightPolygon;
		
		if( null == p )
			return;
		
		// The polygon is moved in place, so every translate must be undone before returning.
		// Otherwise the offset would stay in the polygon for later draws and for containsPoint.
		p.translate(xof, yof);

		g.setColor(c);
		if( 1 == style ) {
			g.drawPolygon(p);
			p.translate(1, 0);
			g.drawPolygon(p);
			p.translate(0, 1);
			g.drawPolygon(p);
			p.translate(-1, 0);
			g.drawPolygon(p);
			p.translate(0, -1);
		} else if( 0 == style ) {
			g.drawPolygon(p);
		} else if( 2 == style ) {
			if( 2 == style )
				g.setColor(getFocusColor());
			
			g.drawPolygon(p);
		}

		p.translate(-xof, -yof);
	}



	/** paint the bounds of the shape into the datapixels of the image. uses 
	 * selected-color if selected and color otherwise. uses
	 * the normal shape if hires is false and the hires shape
	 * otherwise */
	public void paintPixels(
		int[] pixels, int wid, int style, boolean selected, 
		boolean hires, int xof, int yof) {
		
		Color c = null;
		if( selected )
			c = getSelectedColor();
		else
			c = getColor();

		if( null == c )
			return;

		int color = c.getRGB();

		// Only the bounding rectangle of the polygon is painted, not its outline.
		Polygon p = normalPolygon;
		if( hires )
			p = highlightPolygon;

		if( null == p )
			return;

		Rectangle r = p.getBounds();

		r.translate(xof, yof);
		
		if( 1 == style ) {
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(1, 0);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(0, 1);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(-1, 0);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(0, -1);
		} else if( 0 == style ) {
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
		} else if( 2 == style ) {
			if( 2 == style )
				color = getFocusColor().getRGB();

			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
		}

		r.translate(-xof, -yof);
	}



	public void paintPixelsAlpha(
		int[] pixels, int wid, int style, boolean selected, 
		boolean hires, int xof, int yof, float alpha) {
		
		Color c = null;
		if( selected )
			c = getSelectedColor();
		else
			c = getColor();

		if( null == c )
			return;

		int color = c.getRGB();

		Rectangle r = normalPolygon.getBounds();
		if( hires )
			r = highlightPolygon.getBounds();

		r.translate(xof, yof);
		
		if( 1 == style ) {
			// With alpha above zero the rectangle is blended, otherwise painted opaque. The
			// shifted rectangles then use the border color, or the default border color when none
			// is set.
			if( alpha > 0.0f )
				PixelPainter.paintRectAlpha(pixels, wid, color, r.x, r.y, r.width, r.height, alpha);
			else
				PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);

			if( null == Hotspot.borderColor )
				color = Hotspot.defaultBorderColor.getRGB();
			else
				color = Hotspot.borderColor.getRGB();

			r.translate(1, 0);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(0, 1);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(-1, 0);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
			r.translate(0, -1);
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
		} else if( 0 == style ) {
			PixelPainter.paintRect(pixels, wid, color, r.x, r.y, r.width, r.height);
		} else if( 2 == style ) {
			if( 2 == style )
				color = getFocusColor().getRGB();

			PixelPainter.paintRectAlpha(pixels, wid, color, r.x, r.y, r.width, r.height, alpha);
		}

		r.translate(-xof, -yof);
	}	



	/** returns true if the supplied position is within the hotspot.
	 * only uses the normal polygon, no highlight shape */
	public boolean containsPoint(int x, int y) {
		// Tests against the scaled normal polygon, without the xof/yof offsets used for drawing.
		if( normalPolygon.contains(x, y) )
			return true;
		else
			return false;
	}
	


	public Rectangle getNormalBounds() {
		return normalPolygon.getBounds();
	}



	public String toString() {
		return "[PolygonHS:" + getId() + " / " + normalPolygon;
	}
}

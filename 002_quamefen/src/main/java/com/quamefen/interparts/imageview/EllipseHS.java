/*
 * Represents a clickable region bounded by an ellipse, whose bounding box sits in normR in
 * source-image coordinates. scale() turns normR into one screen rectangle for the normal view and
 * one for the lupe, and the paint overloads and contains() read those rectangles. scale() must
 * therefore run before painting or hit-testing, because scaledR and lupeR start out null. The
 * Graphics paint draws ovals, while the pixel-array paints outline the bounding rectangle through
 * PixelTools. Each paint shifts the chosen rectangle in place by the offset and shifts it back at
 * the end, so the stored rectangle ends where it started.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A special hotspot with an ellipse boundary.
 */

public class EllipseHS extends Hotspot {


  /**
   * The bounding rectangle in relative coordinates.
   */
  public Rectangle normR;

  /***
   * The bounding rectangle in screen coordinates.
   */
  private Rectangle scaledR;


  /**
   * The bounding rectangle in screen coordinates in the lupe.
   */
  private Rectangle lupeR;


  /**
   *  Constructor.
   */
  public EllipseHS(String id, String href, Color selectedColor){
    setID(id);
    setHRef(href);
    setSelectedColor(selectedColor);
    // normR starts as an empty rectangle at the origin; creators then assign the real box directly
    // to this public field.
    normR = new Rectangle();
  }

  /**
   * Multiplies each value by the factor before dividing by the reference size, so integer division
   * loses as little as possible, e.g. x=100 with wFact=400 and wRel=800 gives 50; lupe decides
   * whether the result replaces lupeR or scaledR.
   */
  public void scale(int wFact, int hFact, int wRel, int hRel, boolean lupe) {
    Rectangle rect = new Rectangle(normR.x*wFact/wRel,normR.y*hFact/hRel,normR.width*wFact/wRel,normR.height*hFact/hRel);
    if (lupe)
      lupeR=rect;
    else scaledR=rect;
  }

  public void paint(Graphics g, int style, boolean selected, boolean lupe, int offX, int offY) {

    // A selected hotspot uses the selected color, otherwise the highlighted one; if that getter
    // yields null the method returns before drawing anything, even for style 2.
    Color c = null;
    if (selected)
      c=getSelectedColor();
    else
      c=getHighlightedColor();

    if (c==null) return;

    // The lupe rectangle is only set by scale(..., true), so it must have been called before
    // painting into the magnifier.
    Rectangle usedR = scaledR;
    if (lupe) usedR=lupeR;
     // The rectangle is moved in place rather than copied, so every branch below must end at the
     // same position for the closing translate to restore it.
     usedR.translate(offX,offY); // !!! is this really a good idea?  is there any other way? !
    g.setColor(c);
    // Style 1 thickens the outline by drawing at offsets (0,0), (1,0), (1,1) and (0,1), and the
    // last translate returns to the offset origin; any style other than 0, 1 or 2 draws nothing.
    if (style==1) {
      g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(1,0);
      g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,1);
      g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(-1,0);
      g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,-1);
    }
    else
      if (style==0)
        g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
      else
        if (2==style)
        {
           // Style 2 ignores the selected or highlighted color and draws in the always-visible
           // color instead.
           g.setColor(getAlwaysVisibleColor());
           g.drawOval(usedR.x, usedR.y, usedR.width, usedR.height);
        }
    // Undoes the offset shift so contains() and later paints see the scaled position again.
    usedR.translate(-offX,-offY);
  }


  /**
   * Paint itself onto an RGB pixel array.
   */
  public void paint(int[] pixels, int pWidth, int style, boolean selected, boolean lupe, int offX, int offY) {

    Color c = null;
    if (selected)
      c=getSelectedColor();
    else
      c=getHighlightedColor();

    if (c==null) return;

    // getRGB packs the color as one ARGB int, the form PixelTools receives.
    int cRGB = c.getRGB();

    Rectangle usedR = scaledR;
    if (lupe) usedR=lupeR;
    usedR.translate(offX,offY); // !!! is this really a good idea?  is there any other way? !
    // Same four-offset pattern as the Graphics version, but each pass outlines the bounding
    // rectangle instead of an oval.
    if (style==1) {
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(1,0);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,1);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(-1,0);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,-1);
    }
    else
      if (style==0)
        PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      else
        if (2==style) {
          cRGB = getAlwaysVisibleColor().getRGB();
          PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
        }
    usedR.translate(-offX,-offY);
  }

  /**
   * Paint itself onto an RGB pixel array with a certain transparency.
   */
  public void paint(int[] pixels, int pWidth, int style, boolean selected, boolean lupe, int offX, int offY, float transparency) {

    Color c = null;
    if (selected) c=getSelectedColor();
    else          c=getHighlightedColor();

    if (c==null) return;

    int cRGB = c.getRGB();

    Rectangle usedR = scaledR;
    if (lupe) usedR=lupeR;
    usedR.translate(offX,offY); // !!! is this really a good idea?  is there any other way? !

    // Style 1 draws five passes: the first at (0,0) in c, semi-transparent only when transparency
    // is positive, then at (1,0), (1,1), (0,1) and (0,0) in the default selected color, or
    // fallbackSelectedColor when no default is set.
    if (style==1) {

      if (transparency > 0)
        PixelTools.drawSemiTransparentRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height, transparency);
      else
        PixelTools.drawRect               (pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);

      cRGB = (null == Hotspot.defaultSelectedColor) ? Hotspot.fallbackSelectedColor.getRGB()
                                                    : Hotspot.defaultSelectedColor.getRGB();

      usedR.translate(1, 0);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,1);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(-1,0);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
      usedR.translate(0,-1);
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
    }
    else if (style == 0) {
      PixelTools.drawRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height);
    }
    else if (2 == style) {
      cRGB = getAlwaysVisibleColor().getRGB();
      PixelTools.drawSemiTransparentRect(pixels,pWidth, cRGB, usedR.x, usedR.y, usedR.width, usedR.height, transparency);
    }

    // Restores the rectangle to its scaled position.
    usedR.translate(-offX,-offY);
  }


  /**
   * Tests against scaledR only, never lupeR, so the coordinates must be in normal-view screen
   * space.
   */
  public boolean contains(int ix, int iy)
  {
    // quick check: is the point inside the rectangle?
    if (!scaledR.contains(ix, iy)) return false;
    // precise check: is the point INSIDE THE ELLIPSE?

    // center the coordinates
    double x = ix; double y = iy;
    // scale so that they fit into a 1 by 1 square
    double ellw = scaledR.width; if (ellw <= 0) return false;
    // Maps the point into the unit square of the box, centers it and compares the squared distance
    // with 0.25; for box (0,0,100,50), point (90,25) gives 0.4 and 0, so 0.16 is inside, while
    // (95,45) gives 0.2025+0.16=0.3625, outside. Zero-size boxes return false, which also keeps
    // the division defined.
    double normx = (x - scaledR.x)/ellw - 0.5;
    double ellh = scaledR.height; if (ellh <= 0) return false;
    double normy = (y - scaledR.y)/ellh - 0.5;
    // calculate the distance from the center: is it in [0,0.5]?
    return (normx*normx + normy*normy) < .25;
  }


  /**
   * Returns the stored rectangle itself, so changes made by a caller move the hotspot; it is null
   * until scale() has run for the normal view.
   */
  public Rectangle getBoundingBox() {
    return scaledR;
  }

  /**
   * scaledR is printed through Rectangle.toString, or as null before scaling.
   */
  public String toString() {
    return "[EllipseHS:"+getID()+" / "+scaledR;
  }

}

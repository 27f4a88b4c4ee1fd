/*
 * A rectangular hotspot whose bounds are kept in source image coordinates and scaled into one of
 * two rectangles: rect, used for hit tests, or scaledRect, the cached copy. The model calls
 * scaleRect through scaleHotspots and the fill methods through its paint methods. Drawing moves
 * the chosen rectangle by the offset in place and moves it back afterwards, and paints either
 * through a Graphics or into an int pixel buffer via PixelPainter. The type argument picks a thick
 * four-copy shape, a single shape, or one in the selection colour.
 */
package com.quamefen.interparts.imageview;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class RectangleHotspot extends Hotspot {
    /**
     * Left empty by the constructor; its coordinates are in the sourceW by sourceH space that
     * scaleRect divides by.
     */
    public java.awt.Rectangle bounds;
    private Rectangle rect;
    private Rectangle scaledRect;

    public RectangleHotspot(String id, String url, Color color) {
        setId(id);
        setUrl(url);
        setColor(color);
        bounds = new Rectangle();
    }

    /**
     * Integer arithmetic truncates: x = 150 scaled from 1000 to 400 wide gives 150 * 400 / 1000 =
     * 60.
     */
    public void scaleRect(int targetW, int targetH, int sourceW, int sourceH,
                          boolean cache) {
        Rectangle scaledRect = new Rectangle(
            (bounds.x * targetW) / sourceW,
            (bounds.y * targetH) / sourceH,
            (bounds.width * targetW) / sourceW,
            (bounds.height * targetH) / sourceH);
        if (cache) {
            this.scaledRect = scaledRect;
        } else {
            rect = scaledRect;
        }
    }

    // type 1: thick outline drawn as four offset copies, 0: single outline,
    // 2: single outline in the selection colour
    public void drawOutline(Graphics g, int type, boolean asHovered,
                            boolean scaled, int offsetX, int offsetY) {
        // Nothing is drawn when the chosen colour is null; for type 2 this check still uses the
        // hover or normal colour, though the selection colour is what gets drawn.
        Color col = asHovered ? getHoverColor() : getColor();
        if (col == null) return;
        Rectangle rc = (scaled) ? scaledRect : rect;
        // The rectangle is moved in place and moved back on the last line, so an early return
        // between these points would leave it shifted.
        rc.translate(offsetX, offsetY);
        g.setColor(col);
        // The four copies sit at offsets (0,0), (1,0), (1,1) and (0,1), making the shape one pixel
        // thicker; the last translate returns it to (0,0) before the offset is removed.
        if (type == 1) {
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
            rc.translate(1, 0);
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
            rc.translate(0, 1);
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
            rc.translate(-1, 0);
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
            rc.translate(0, -1);
        } else if (type == 0) {
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
        } else if (type == 2) {
            g.setColor(getSelectedColor());
            g.drawRect(rc.x, rc.y, rc.width, rc.height);
        }
        rc.translate(-offsetX, -offsetY);
    }

    /**
     * Same offsets and type codes as drawOutline, but fills the rectangle into pixels, a row-major
     * buffer width pixels wide, with the colour's RGB value.
     */
    public void fillPixels(int[] pixels, int width, int type,
                           boolean asHovered, boolean scaled, 
                           int offsetX, int offsetY) {
        Color col = asHovered ? getHoverColor() : getColor();
        if (col == null) return;
        int color = col.getRGB();
        Rectangle rc = (scaled) ? scaledRect : rect;
        rc.translate(offsetX, offsetY);
        if (type == 1) {
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(1, 0);
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(0, 1);
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(-1, 0);
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(0, -1);
        } else if (type == 0) {
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
        } else if (type == 2) {
            if (2 == type) color = getSelectedColor().getRGB();
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
        }
        rc.translate(-offsetX, -offsetY);
    }

    /**
     * Only type 1 and type 2 use alpha; type 0 fills opaquely as in fillPixels.
     */
    public void fillPixelsBlended(int[] pixels, int width, int type, 
                                  boolean asHovered, boolean scaled, 
                                  int offsetX, int offsetY, float alpha) {
        Color col = asHovered ? getHoverColor() : getColor();
        if (col == null) return;
        int color = col.getRGB();
        Rectangle rc = (scaled) ? scaledRect : rect;
        rc.translate(offsetX, offsetY);
        if (type == 1) {
            if (alpha > 0) {
                PixelPainter.fillRectBlended(pixels, width, color, rc.x, rc.y,
                                             rc.width, rc.height, alpha);
            } else {                                                   
                PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                      rc.width, rc.height);
            }
            // The four extra copies use the shared override colour when one is set, otherwise the
            // shared default colour, not the hotspot's own colour.
            int defcol = (null == Hotspot.overrideColor) ? 
                          Hotspot.defaultColor.getRGB() :
                          Hotspot.overrideColor.getRGB();
            // These copies land at (1,0), (1,1), (0,1) and back at (0,0), the last one over the
            // blended fill.
            rc.translate(1, 0);
            PixelPainter.fillRect(pixels, width, defcol, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(0, 1);
            PixelPainter.fillRect(pixels, width, defcol, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(-1, 0);
            PixelPainter.fillRect(pixels, width, defcol, rc.x, rc.y,
                                  rc.width, rc.height);
            rc.translate(0, -1);
            PixelPainter.fillRect(pixels, width, defcol, rc.x, rc.y,
                                  rc.width, rc.height);
        } else if (type == 0) {
            PixelPainter.fillRect(pixels, width, color, rc.x, rc.y,
                                  rc.width, rc.height);
        } else if (type == 2) {
            PixelPainter.fillRectBlended(pixels, width, 
                                         getSelectedColor().getRGB(), rc.x, rc.y,
                                         rc.width, rc.height, alpha);
        }
        rc.translate(-offsetX, -offsetY);
    }

    /**
     * Tests against rect, the uncached scaled rectangle, so scaleRect must have run with cache
     * false for hit tests to match what is shown.
     */
    public boolean contains(int x, int y) {
        if (rect.contains(x, y)) return true;
        return false;
    }

    public Rectangle getRect() {
        return rect;
    }

    public String toString() {
        return "[RectangleHS:" + getId() + " / " + rect;
    }
}

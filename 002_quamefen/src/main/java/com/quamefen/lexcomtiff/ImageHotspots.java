/*
 * Holds the clickable regions read from an image's hotspot records and maps them onto the
 * displayed image. readHotspots parses fixed-layout records into source-pixel rectangles, keys,
 * descriptions and marker bits. setImageSize and then setCurrentSize scale those rectangles to the
 * output size and center them in the display area. The mouse methods pick the hotspot under the
 * pointer and outline it in XOR mode, so a second draw erases it; they also track the selected key
 * and ask the applet to repaint the affected regions. All geometry methods share the scaled
 * rectangles and offsets, so hotspots must be read and sized before any hit test or drawing.
 */
package com.quamefen.lexcomtiff;

import com.quamefen.lexcomtiff.stream.SeekableStream;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * One instance holds both the hotspot table and the hover and selection state that drawHotspots
 * reads, so the mouse methods and drawing all work on the same indices into the parallel arrays
 * below.
 */
public class ImageHotspots {
 
    /**
     * Shape codes for m_shape; the same code decides both how a hotspot is outlined and how a
     * point is tested against it, so the hit area follows the outline's shape.
     */
    public static final int RECTANGLE                       = 0;
    public static final int CIRCLE                          = 1;
    public static final int ELLIPSE                         = 2;

    /**
     * Largest key and description byte counts accepted from a record; larger or negative lengths
     * are treated as zero. The temporary buffers are two bytes longer, so the zero written after a
     * full-length string still fits.
     */
    private static final int MAX_KEYLENGTH                  = 33;
    private static final int MAX_DESCRIPTIONLENGTH          = 26;
    

// Protected members
    protected int m_inWidth;
    /**
     * m_inWidth and m_inHeight are the source image size that hotspot coordinates are expressed
     * in; while either is zero, setCurrentSize skips scaling.
     */
    protected int m_inHeight;
    /**
     * Size the image is drawn at; its ratios to the source size give the per-axis scale factors,
     * and if both dimensions are below 300 every outline is drawn one pixel wide.
     */
    protected int m_outWidth;
    protected int m_outHeight;
    /**
     * Size of the area the image is centered in; only its difference from the output size is used,
     * to form the offsets.
     */
    protected int m_dispWidth;
    protected int m_dispHeight;
    /**
     * Half the spare space on each axis, added to every scaled rectangle before drawing, hit
     * testing or repainting; negative when the output is larger than the display.
     */
    protected int m_offsetX;
    protected int m_offsetY;
    protected Color m_pickColor;                            //the color of the pick rectangle
    /**
     * XOR color for the hovered hotspot when it is not the selected one.
     */
    protected Color m_moveColor;
    /**
     * XOR color used instead of m_moveColor when the hovered hotspot's key is the selected key.
     */
    protected Color m_xorColor; 
       

    /**
     * Circles are used until setShapeAndColors is called.
     */
    protected int m_shape                                   = CIRCLE;
    /**
     * Outline thickness in pixels for selected and hovered outlines; each extra pixel adds one
     * more outline one pixel further out. m_pickWidth also pads the repaint regions.
     */
    protected int m_pickWidth                               = 2; 
    protected int m_moveWidth                               = 2; 

// Hotspots
    protected int m_hotspotCount                            = 0;
    /**
     * Parallel arrays indexed by hotspot number, all sized by readHotspots. m_hotspotRectangle
     * holds source coordinates. m_scaledHotspotRectangle holds the same rectangles in output
     * coordinates without the offset, and stays null until setCurrentSize has run with a nonzero
     * source size.
     */
    protected Rectangle[] m_hotspotRectangle                = null;
    protected Rectangle[] m_scaledHotspotRectangle          = null;

    /**
     * Keys identify hotspots for selection and may repeat, in which case every hotspot sharing the
     * key is outlined and repainted together.
     */
    protected String[] m_hotspotKey                         = null;
    protected String[] m_hotspotDescription                 = null;
    /**
     * Holds the low two bits of each record's marker byte.
     */
    protected byte[]   m_hotspotMarkerLegacy                = null;
    /**
     * Chooses big- or little-endian reads for the 16-bit fields; readHotspots sets it on each
     * call.
     */
    private   boolean  m_isBigEndian                        = false;


// Selection state
    protected String m_selectHotspotDescription             = "";
    /**
     * Index of the hotspot under the pointer, or -1 when there is none; the XOR outline for this
     * index is what is currently on screen.
     */
    protected int    m_activeHotspotNumber                  = -1;


//****************************************************************************
//  readHotspots
//  
//  read the initial hotspot coordinates for an image.
//  These coordinates will be scaled and offset based on the actual size of the
//  image.
//****************************************************************************
    void readHotspots(int p_hotspotCount, SeekableStream p_inStream, boolean p_isBigEndian)
    {
        // Any previous table is replaced wholesale; a negative count makes the array allocations
        // throw.
        m_hotspotCount                              = p_hotspotCount;
        m_isBigEndian                               = p_isBigEndian;

        // The scaled rectangles are only allocated here; setCurrentSize fills them.
        m_hotspotRectangle                          = new Rectangle[m_hotspotCount];  
        m_hotspotKey                                = new String[m_hotspotCount];
        m_hotspotDescription                        = new String[m_hotspotCount];
        m_hotspotMarkerLegacy                       = new byte[m_hotspotCount];
        m_scaledHotspotRectangle                    = new Rectangle[m_hotspotCount];

        // Records are read back to back from the stream's current position, so the stream must
        // already sit at the first record.
        for (int idx = 0; idx < m_hotspotCount; idx++) {
            readSingleHotspot(idx, p_inStream);
        }        
    }

//****************************************************************************
//  readSingleHotspot
//  
//  read the hotspot hotspot coordinates for a single hotspot.
//  These hotspot-coordinates will be scaled and offset based on the actual size
//  of the image.
//****************************************************************************
    void readSingleHotspot(int p_idx, SeekableStream p_inStream)
    {
        try {
            // Record layout, with all 16-bit fields in the chosen byte order: type, x, y, width,
            // height; then a length-prefixed key, a length-prefixed description, a marker byte and
            // a padding byte.
            readUnsignedShort(p_inStream);                          // object type, not used

            int        x             = readUnsignedShort(p_inStream);
            int        y             = readUnsignedShort(p_inStream);
            int        w             = readUnsignedShort(p_inStream);
            int        h             = readUnsignedShort(p_inStream);

            // Stored unscaled, in source-image pixels.
            m_hotspotRectangle[p_idx]           = new Rectangle(x, y, w, h);

            byte[]  tmpKey                      = new byte[MAX_KEYLENGTH + 2];
            tmpKey[0]                           = 0;
            byte[]  tmpDescription              = new byte[MAX_DESCRIPTIONLENGTH + 2];
            tmpDescription[0]                   = 0;

            // readByte is signed, so length bytes of 128 to 255 arrive negative and are rejected,
            // as is anything above the maximum. For example, a key length byte of 40 becomes 0 and
            // no key bytes are read.
            byte keylength                      = p_inStream.readByte();
            if (keylength > MAX_KEYLENGTH || keylength < 0) {
                keylength                       = 0;
            }
            
            if (keylength > 0) {
                for (int ii = 0; ii < keylength; ii++) {
                    tmpKey[ii]                  = p_inStream.readByte();
                }
                // The trailing zero is not part of the String built below, which takes exactly
                // keylength bytes.
                tmpKey[keylength]               = 0;
            }
            
            byte desclength                     = p_inStream.readByte();
            if (desclength > MAX_DESCRIPTIONLENGTH || desclength < 0) {
                desclength                      = 0;
            }
            
            if (desclength > 0) {
                for (int ii = 0; ii < desclength; ii++) {
                    tmpDescription[ii]          = p_inStream.readByte();
                }
                tmpDescription[desclength]      = 0;
            }

            // Bytes are decoded with the platform default charset.
            m_hotspotKey[p_idx]                 = new String(tmpKey, 0, keylength);
            m_hotspotDescription[p_idx]         = new String(tmpDescription, 0, desclength);            

            byte markerByteLegacy               = p_inStream.readByte();
            // ~0xfc is 0x03, so only the two lowest bits survive; for example, 0x2D becomes 0x01.
            markerByteLegacy                    &= (~0xfc);                 // lower bits only
        
            m_hotspotMarkerLegacy[p_idx]        = markerByteLegacy;

            // Read only to move the stream to the start of the next record.
            p_inStream.readByte();                                          // padding byte
        
        } catch (IOException e) {
            // The error is printed and the table is cut back to the hotspots read completely, so
            // readHotspots stops and no partly read record is used.
            System.out.println("IO Exception " + e.getMessage());
            if (p_idx < m_hotspotCount) {
                m_hotspotCount                  = p_idx;
            }

        }
        
    }

//****************************************************************************
//  setCurrentSize
//  
//  set the scaling based on the current size of the output-image
//****************************************************************************
    public void setCurrentSize(int p_outWidth, int p_outHeight, int p_dispWidth, int p_dispHeight)
    {
        m_outWidth                              = p_outWidth;
        m_outHeight                             = p_outHeight;
        m_dispWidth                             = p_dispWidth;
        m_dispHeight                            = p_dispHeight;

        // Centers the output inside the display: a 600x500 display with a 500x400 output gives
        // offsets of 50 and 50. Integer division truncates, so an odd difference loses half a
        // pixel.
        m_offsetX                               = (p_dispWidth - p_outWidth) / 2;
        m_offsetY                               = (p_dispHeight - p_outHeight) / 2;
    
        // Without a source size no scaling happens, and the previous scaled rectangles, or nulls,
        // are kept.
        if (m_inWidth != 0 && m_inHeight != 0) {
            // Each axis has its own factor, so a non-proportional resize stretches the hotspots
            // too.
            double scaleX                           = (double)p_outWidth / (double)m_inWidth;
            double scaleY                           = (double)p_outHeight / (double)m_inHeight;
    
            // Scale hotspots coordinates    
            for (int idx = 0; idx < m_hotspotCount; idx++) {
                // Adding 0.5 before the int cast rounds non-negative values to the nearest
                // integer. For example, a source 1000 wide shown at 500 gives scale 0.5, and x 101
                // becomes (int)51.0 = 51.
                int x                                   = (int)(m_hotspotRectangle[idx].x * scaleX + 0.5);
                int y                                   = (int)(m_hotspotRectangle[idx].y * scaleY + 0.5);
                int w                                   = (int)(m_hotspotRectangle[idx].width * scaleX + 0.5);
                int h                                   = (int)(m_hotspotRectangle[idx].height * scaleY + 0.5);
    
    
                // A new Rectangle is built each time from the source rectangle, so repeated
                // resizes do not pile up rounding errors.
                m_scaledHotspotRectangle[idx]           = new Rectangle(x, y, w, h);
            }
        }        
        
    }

//****************************************************************************
//  setImageSize
//  
//  set the base sizes (before scaling) based on the base size of the original image
//****************************************************************************
    public void  setImageSize(int p_inWidth, int p_inHeight)
    {
        // Must be called before setCurrentSize for scaling to happen; it does not rescale by
        // itself.
        m_inWidth                               = p_inWidth;
        m_inHeight                              = p_inHeight;
    }

//****************************************************************************
//  setShapeAndColors
//****************************************************************************
    public void setShapeAndColors(int p_shape, Color p_pickColor, Color p_moveColor, Color p_xorColor)
    {
        // The shape is not checked: a code other than the three constants draws nothing in
        // drawHotspot and is hit-tested as a rectangle.
        m_shape                             = p_shape;
        m_pickColor                         = p_pickColor;
        m_moveColor                         = p_moveColor;
        m_xorColor                          = p_xorColor;
    }


//****************************************************************************
//  drawHotspots
//  
//  draws the visible hotspots in the image
//****************************************************************************
    public void drawHotspots(Graphics p_gr)
    {
        // Two passes: every hotspot whose key matches the selection is outlined in the pick color
        // in normal paint mode, then the hovered hotspot is XOR-outlined on top.
        Color priorColor                = p_gr.getColor();
        p_gr.setColor(m_pickColor);
        
        for (int idx = 0; idx < m_hotspotCount; idx ++) {
            if (m_hotspotKey[idx].equals(m_selectHotspotDescription)) {
                drawHotspot(p_gr, m_scaledHotspotRectangle[idx], m_pickWidth, false);
            }    
        }    

        // The caller's color is restored before the XOR pass and is left on the Graphics
        // afterwards.
        p_gr.setColor(priorColor);

        for (int idx = 0; idx < m_hotspotCount; idx ++) {
            // At most one index matches; with m_activeHotspotNumber at -1, nothing is drawn in
            // this pass.
            if (idx == m_activeHotspotNumber) {
                // mouseMoved and mouseExited choose the XOR color by the same rule, so while the
                // selection is unchanged, their later XOR draw of this hotspot removes this
                // outline.
                if (m_hotspotKey[idx].equals(m_selectHotspotDescription)) {
                    p_gr.setXORMode(m_xorColor);
                }
                else {
                    p_gr.setXORMode(m_moveColor);
                }
                drawHotspot(p_gr, m_scaledHotspotRectangle[idx], m_moveWidth, true);
                // Returns to paint mode so the caller's later drawing is not XORed.
                p_gr.setPaintMode();
            }    
        }    

    }

//****************************************************************************
//  drawHotspot
//****************************************************************************
    void drawHotspot(Graphics p_gr, Rectangle p_hotRect, int p_width, boolean p_inflateRect)
    {
        // Small outputs get single-pixel outlines whatever width is requested; both dimensions
        // must be under 300.
        if (m_outWidth < 300 && m_outHeight < 300) {
            p_width                         = 1;
        }
        
        // Each pass draws one outline, then grows the rectangle by one pixel on every side. Width
        // 2 on a 40x20 rectangle draws it, then a 42x22 rectangle one pixel further out.
        for (int ii = 0; ii < p_width; ii++) {
                if (m_shape == RECTANGLE) {
                    p_gr.drawRect(p_hotRect.x + m_offsetX, 
                                  p_hotRect.y + m_offsetY, 
                                  p_hotRect.width, 
                                  p_hotRect.height);
                }
                else 
                if (m_shape == CIRCLE) {
                    // The circle's diameter is the mean of width and height, centered on the
                    // rectangle's center. A 40x20 rectangle gives d 30 and r 15, with the oval's
                    // box starting 15 left of and above the center.
                    int w = p_hotRect.width;
                    int h = p_hotRect.height;
                    int d = (w + h) / 2;
                    int x = p_hotRect.x + m_offsetX + w / 2;
                    int y = p_hotRect.y + m_offsetY + h / 2;

                    int r = d / 2;
                    p_gr.drawOval(x - r, y - r, d, d);
                }                
                else 
                if (m_shape == ELLIPSE) {
                    p_gr.drawOval(p_hotRect.x + m_offsetX, 
                                  p_hotRect.y + m_offsetY, 
                                  p_hotRect.width, 
                                  p_hotRect.height);
                }
    
                // No inflation after the last pass; inflateRectangle returns a new object, so the
                // caller's rectangle is never changed.
                if (ii < p_width - 1) {
                    p_hotRect = inflateRectangle(p_hotRect);
                }
        
            }
    }

//****************************************************************************
//  inflateRectangle
//  
//  inflate a Rectangle by one pixel on each side
//****************************************************************************
    public Rectangle inflateRectangle(Rectangle p_rect)
    {
        // Builds a new Rectangle one pixel larger on every side; the argument is left as it was.
        int x = p_rect.x - 1;
        int y = p_rect.y - 1;
        int w = p_rect.width + 2;
        int h = p_rect.height + 2;
        
        Rectangle newRect = new Rectangle(x, y, w, h);
        return newRect;
    }
    
//****************************************************************************
//  setHotspot
//  
//  set the active hotspot based on an external condition
//  returns true if any action was done
//****************************************************************************
    public boolean setHotspot(String p_hotDescr, Applet p_repainter)
    {
        // Returns false only when the argument is the very same String object as the current
        // selection; a different object with equal text goes on to the repaints.
        if (m_selectHotspotDescription == p_hotDescr) {
            return false;            // no change
        }
        
        // Both the old and the new selection regions are repainted, so the old pick outline can
        // disappear and the new one appear; an empty key on either side has no region to repaint.
        String lastSelectHotspotDescr   = m_selectHotspotDescription;
        m_selectHotspotDescription      = p_hotDescr;
        if (!lastSelectHotspotDescr.equals("")) {
            repaint(lastSelectHotspotDescr, p_repainter);
            
        }    
        
        if (!m_selectHotspotDescription.equals("")) {
            repaint(m_selectHotspotDescription, p_repainter);
        }
            
        return true;        // some action
        
    }

//****************************************************************************
//  mouseMoved
//  
//  find if the mouse are within a hotspot area
//****************************************************************************
    public boolean mouseMoved(int p_x, int p_y, Graphics p_gr)
    {
        // The new index is stored before the comparison, so the state is current even when nothing
        // needs drawing.
        int lastActiveHotspotNumber     = m_activeHotspotNumber;
        m_activeHotspotNumber           = getActiveHotspot(p_x, p_y);
        
// no change
        if (lastActiveHotspotNumber == m_activeHotspotNumber) {                  
            // Nothing on screen changes while the pointer stays over the same hotspot or stays
            // outside all of them.
            return false;
        }


// erase previously highlighted rect
        if (lastActiveHotspotNumber != -1) {
            // XOR-drawing again with the same color and shape as when it was drawn restores the
            // pixels underneath.
            if (m_hotspotKey[lastActiveHotspotNumber].equals(m_selectHotspotDescription)) {
                p_gr.setXORMode(m_xorColor);
            }
            else {
                p_gr.setXORMode(m_moveColor);                
            }
            drawHotspot(p_gr, m_scaledHotspotRectangle[lastActiveHotspotNumber], m_moveWidth, true);
            p_gr.setPaintMode();
        }

// draw new highlighted rect
        if (m_activeHotspotNumber != -1) {        
            // The new hover outline is XOR-drawn straight into p_gr rather than waiting for a
            // repaint.
            if (m_hotspotKey[m_activeHotspotNumber].equals(m_selectHotspotDescription)) {
                p_gr.setXORMode(m_xorColor);
            }
            else {
                p_gr.setXORMode(m_moveColor);                
            }                        
            drawHotspot(p_gr, m_scaledHotspotRectangle[m_activeHotspotNumber], m_moveWidth, true);
            p_gr.setPaintMode();
        }

// some action        
        return true;
    }

//****************************************************************************
//  mouseExited
//  
//  mouse has left the applet area
//****************************************************************************
    public boolean mouseExited(int p_x, int p_y, Graphics p_gr)
    {
        // Clearing the hover index means a later mouseMoved into a hotspot draws a fresh outline
        // instead of erasing one.
        int lastActiveHotspotNumber     = m_activeHotspotNumber;
        m_activeHotspotNumber           = -1;                 // not valid
        
// no change
        if (lastActiveHotspotNumber == m_activeHotspotNumber) {                  
            // Returns false when no hotspot was hovered, since there is no outline to erase.
            return false;
        }

// erase previously highlighted rect
        if (lastActiveHotspotNumber != -1) {
            if (m_hotspotKey[lastActiveHotspotNumber].equals(m_selectHotspotDescription)) {
                p_gr.setXORMode(m_xorColor);
            }
            else {
                p_gr.setXORMode(m_moveColor);                
            }
            // Erases the hover outline by XOR-drawing it again with the color rule used when it
            // was drawn.
            drawHotspot(p_gr, m_scaledHotspotRectangle[lastActiveHotspotNumber], m_moveWidth, true);
            p_gr.setPaintMode();
        }

// some action        
        return true;
    }

//****************************************************************************
//  mouseClicked
//  
//  select the hotspot under the mouse, or clear the selection if none
//****************************************************************************
    public boolean mouseClicked(int p_x, int p_y, Graphics p_gr, Applet p_repainter)
    {
        // A click outside every hotspot clears the selection; a click inside selects the key of
        // the hit hotspot whose center is nearest.
        String lastSelectHotspotDescr   = m_selectHotspotDescription;
        int activeHotspotNumber       = getActiveHotspot(p_x, p_y);
        
        if (activeHotspotNumber == -1) {
            m_selectHotspotDescription  = "";
        }
        else {
            m_selectHotspotDescription  = m_hotspotKey[activeHotspotNumber];
        }        
        
        // Clicking the hotspot already selected, or clicking empty space with nothing selected,
        // returns false without any repaint.
        if (lastSelectHotspotDescr.equals(m_selectHotspotDescription)) {
            return false;
        }
        
        // Repaint requests cover both the old and the new key so both areas are refreshed; this
        // method draws nothing itself.
        if (!lastSelectHotspotDescr.equals("")) {
            repaint(lastSelectHotspotDescr, p_repainter);
            
        }    
        
        if (!m_selectHotspotDescription.equals("")) {
            repaint(m_selectHotspotDescription, p_repainter);
        }

        return true;

    }
    
//****************************************************************************
//  repaint
//****************************************************************************
    public void repaint(String p_description, Applet p_repainter) 
    {    
        // Every hotspot with the key gets its own region, built around the rectangle's center to
        // match where drawHotspot puts the outline.
        for (int idx = 0; idx < m_hotspotCount; idx++) {            
            if (m_hotspotKey[idx].equals(p_description)) {                
                int x                 = m_scaledHotspotRectangle[idx].x; 
                int y                 = m_scaledHotspotRectangle[idx].y; 
                int w                 = m_scaledHotspotRectangle[idx].width; 
                int h                 = m_scaledHotspotRectangle[idx].height;
                
                x                    += m_offsetX;
                y                    += m_offsetY;
                
                x                    += w / 2;
                y                    += h / 2;
                
                // Other shapes use half extents padded by m_pickWidth: a 40x20 hotspot with pick
                // width 2 gives a 44x24 region centered on the hotspot.
                if( m_shape          != CIRCLE) {
                    w                 = w / 2 + m_pickWidth;
                    h                 = h / 2 + m_pickWidth;
                    p_repainter.repaint(x - w, y - h, 2 * w, 2 * h);
                }
                else {
                    // Uses the same diameter as drawHotspot, padded by the pick width on both
                    // sides: 40x20 gives d 30, then 34, r 17, and a 34x34 region.
                    int d = (w + h) / 2;
                    d                += m_pickWidth * 2;
                    int r             = d / 2;
                    p_repainter.repaint(x - r, y - r, d, d);
                }                
            }
            
        }
        
    }

//****************************************************************************
//  getActiveHotspot
//  
//  returns the hotspot under the point whose center is closest,
//  returns -1 if none found 
//****************************************************************************
    public int getActiveHotspot(int p_x, int p_y)
    {
        // The first pass only counts hits; the second picks, among the hits, the hotspot whose
        // center is nearest the point, so overlapping hotspots resolve to the most central one.
        int activeHotspotNumber               = -1;
        int activeHotspotCounter              = 0;
        
        for (int idx = 0; idx < m_hotspotCount; idx ++) {
            if (isPointInHotspot(idx, p_x, p_y)) {
                activeHotspotCounter += 1;
            }    
        }
        
        if (activeHotspotCounter != 0) {
            // The starting 5000 is always replaced by the first hit, so it puts no limit on the
            // distance.
            int       minDistSqr            = 5000;
            for (int idx = 0; idx < m_hotspotCount; idx ++) {
                if (isPointInHotspot(idx, p_x, p_y)) {
                    int     distSqr         = getDistanceSquared(idx, p_x, p_y);
                    if (activeHotspotNumber == -1) {                        
                        activeHotspotNumber = idx;
                        minDistSqr          = distSqr;
                    }
                    else if (distSqr < minDistSqr) {
                        activeHotspotNumber = idx;
                        minDistSqr          = distSqr;
                    }
                }    
            }
        }

        return activeHotspotNumber;       
    }
    
//****************************************************************************
//  isPointInHotspot
//****************************************************************************
    public boolean isPointInHotspot(int p_idx, int p_x, int p_y)
    {
        // All tests run in display coordinates: the scaled rectangle plus the offset, measured
        // from its integer center.
        int x                               = m_scaledHotspotRectangle[p_idx].x;
        int y                               = m_scaledHotspotRectangle[p_idx].y;
        int w                               = m_scaledHotspotRectangle[p_idx].width;
        int h                               = m_scaledHotspotRectangle[p_idx].height;

        double dx                           = (double)(p_x - (x + m_offsetX + w / 2) );
        double dy                           = (double)(p_y - (y + m_offsetY + h / 2) );

        if (m_shape == CIRCLE) {
                // r here is the circle's diameter (the mean of width and height) and dr its half,
                // matching the circle drawHotspot outlines; the integer divisions truncate before
                // the conversion to double.
                int r = (w + h) / 2;
                double dr = (double)(r / 2);
                // After normalizing, the point is inside when its scaled distance is at most 1. A
                // zero radius divides by zero and gives Infinity or NaN, which fails the test.
                dx          /= dr;
                dy          /= dr;
                return (dx * dx + dy * dy <= 1) ? true : false;
        }
        else if (m_shape == ELLIPSE) {
                // The ellipse uses independent half width and half height: a 40x20 hotspot accepts
                // a point 20 right of center (1.0) but not one 11 above it (1.21).
                double dw = (double)(w / 2);
                double dh = (double)(h / 2);
                
                dx          /= dw;
                dy          /= dh;

                return (dx * dx + dy * dy <= 1) ? true : false;
        }
        else {
                // The rectangle test compares absolute offsets with the truncated half sizes. A
                // 40x20 rectangle accepts points up to 20 left or right and 10 above or below its
                // center, edges included.
                if (dx < 0) { dx = -dx; }
                if (dy < 0) { dy = -dy; }

                if ((double)(w / 2) >= dx && (double)(h / 2) >= dy) {
                    return true;
                }
                else {
                    return false;
                }
        }           
    }

//****************************************************************************
//  getDistanceSquared
//  
//****************************************************************************
    public int getDistanceSquared(int p_idx, int p_x, int p_y)
    {
        // Uses the same integer center as isPointInHotspot, so the ranking and the hit test agree.
        int centerX                         = m_scaledHotspotRectangle[p_idx].x;
        int centerY                         = m_scaledHotspotRectangle[p_idx].y;

        centerX                            += m_offsetX;
        centerY                            += m_offsetY;

        centerX                            += m_scaledHotspotRectangle[p_idx].width / 2;
        centerY                            += m_scaledHotspotRectangle[p_idx].height / 2;
                
        int deltaX                          = centerX - p_x;
        int deltaY                          = centerY - p_y;
        // The squared distance avoids a square root and orders hotspots the same way the true
        // distance would.
        return (deltaX * deltaX + deltaY * deltaY);
    }


 //****************************************************************************
//  readUnsignedShort
//****************************************************************************
    private int readUnsignedShort(SeekableStream p_inStream) throws IOException
    {
        int  resultint = 0;
        // Byte order comes from m_isBigEndian as set by the last readHotspots call.
        if (m_isBigEndian) {
            resultint = p_inStream.readUnsignedShort();
        }
        else {
            resultint = p_inStream.readUnsignedShortLE();
        }
        return resultint;
    }
 //****************************************************************************
//  readUnsignedInt
//****************************************************************************
    private long readUnsignedInt(SeekableStream p_inStream) throws IOException
    {
        // The same byte-order choice for 32-bit fields, returned as a long so values above
        // Integer.MAX_VALUE stay positive.
        long  resultlong = 0;
        if (m_isBigEndian) {
            resultlong = p_inStream.readUnsignedInt();
        }
        else {
            resultlong = p_inStream.readUnsignedIntLE();
        }
        return resultlong;
    }

//****************************************************************************
//  getHotspotRectangle
//****************************************************************************
    public Rectangle getHotspotRectangle(int p_idx)
    {
        // Returns the unscaled source rectangle, or null for an index out of range; the stored
        // object itself is returned, so changing it changes the next scaling.
        Rectangle   rect = null;
        
        if (p_idx >= 0 && p_idx < m_hotspotCount) {
            rect = m_hotspotRectangle[p_idx];
        }
        return rect;
    }
    
//****************************************************************************
//  getHotspotKey
//****************************************************************************
    public String getHotspotKey(int p_idx)
    {
        // An index out of range yields the empty string, the same value that means no selection.
        String key = "";
        
        if (p_idx >= 0 && p_idx < m_hotspotCount) {
            key = m_hotspotKey[p_idx];
        }
        return key;
    }
    
    
//****************************************************************************
//  getHotspotDescription
//****************************************************************************
    public String getHotspotDescription(int p_idx)
    {
        // An index out of range yields the empty string rather than null.
        String descr = "";
        
        if (p_idx >= 0 && p_idx < m_hotspotCount) {
            descr = m_hotspotDescription[p_idx];
        }
        return descr;
    }
    
    
//****************************************************************************
//  getHotspotMarker
//****************************************************************************
    public byte getHotspotMarker(int p_idx)
    {
        // An index out of range yields 0; valid entries hold only the two low bits, so values run
        // from 0 to 3.
        byte marker = 0;
        
        if (p_idx >= 0 && p_idx < m_hotspotCount) {
            marker = m_hotspotMarkerLegacy[p_idx];
        }
        return marker;
    }
    
//****************************************************************************
//  getHotspotCount
//****************************************************************************
    public int getHotspotCount()
    {
        // Zero until readHotspots has run.
        return m_hotspotCount;
    }
    

}    // Class ImageHotspots

/*
 * Lays out two child components with a divider bar between them that the user can drag. In
 * horizontal mode the children are stacked top and bottom; in vertical mode they sit side by side.
 * The split is held as prop, the fraction of the pane's height or width given to the first
 * component. positionComponents turns prop into the bounds of both children and of the divider
 * rectangle, which painting and the mouse handlers share. With fixedPixels set, doLayout
 * recomputes prop from one child's preferred size on every layout and blocks dragging; since the
 * pane has no layout manager, the setters relayout themselves while it is showing.
 */
package com.quamefen.interparts.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Locale;

/************************************************************************ 
 The rowwise (if horizontal) or columnwise (if vertical) split of
 two components. It provides a draggable divider, for which the
 resizing may be controlled, e.g. fixed in size to keep one of the
 child components at its preferred size.
 Padding around the components can be set with setXPad and setYPad.
 ************************************************************************/
public class SplitPane extends Panel implements MouseMotionListener, MouseListener {

    /**
     * Fraction of the pane's extent along the split axis that goes to the first component, 0.5 by
     * default.
     */
    private float prop = 0.5f;

    /**
     * A non-zero value fixes one child's size (see doLayout); fixedWhenZero together with
     * currentlyFixed locks a divider that code placed at 0.0 or 1.0.
     */
    private int fixedPixels = 0;
    private boolean fixedWhenZero = false;
    private boolean currentlyFixed = false;

    /**
     * true stacks the components top and bottom with a horizontal bar between them; false places
     * them left and right.
     */
    private boolean horizontal = true; // vs vertical

    /**
     * dividerWidth is the divider's thickness along the split axis; xPad and yPad are insets
     * applied on both sides of each child.
     */
    private int dividerWidth = 8, xPad = 0, yPad = 0;

    private Color dividerColor = Color.gray;

    private boolean fillDivider = true;

    /**
     * True from a press inside the divider until release; only then does dragging move the
     * divider.
     */
    private boolean resizing = false;

    // bounds of the divider, used for painting and for hit testing the mouse
    private Rectangle divider = new Rectangle();

    public SplitPane() {
        addMouseMotionListener(this);
        addMouseListener(this);
        // With no layout manager, doLayout and positionComponents alone decide the bounds of the
        // children.
        this.setLayout(null);
    }

////////////////////////////////////// PROPORTIONAL SPLITTING

    /*
     A positive fixedPixels fixes the size of the first component, a negative
     one fixes the size of the second component; the fixed size is bounded by
     the preferred size of that component.
     */

    public void doLayout() {
        // getComponent throws when fewer than two children exist, so a pane with zero or one child
        // is left as it is.
        try {
            if ((this.getComponent(0) == null) || (this.getComponent(1) == null))
                return;
        } catch (Exception e) {
            return;
        }
        int nuVal = fixedPixels;
        // Worked example, horizontal, height 400, dividerWidth 8: fixedPixels 150 with a first
        // child preferring 100 gives nuVal 100 and prop 0.25. fixedPixels -100 with a second child
        // preferring 60 gives nuVal -60; invert then yields 400-60-8 = 332 and prop 0.83, so the
        // second child is 60 high, below the divider at 332.
        if (fixedPixels != 0) {
            // recompute "prop" out of the preferred size of the
            // component fixed.
            if (fixedPixels > 0) {
                nuVal = fixedSize2PrefSize(this.getComponent(0));
                prop = intLocationToFloatLocation(nuVal);
            } else {
                nuVal = fixedSize2PrefSize(this.getComponent(1));
                prop = intLocationToFloatLocation(invert(nuVal));
            }
        }
        positionComponents();
    }

    /**
     * Returns fixedPixels unless the component's preferred extent along the split axis is smaller
     * than its magnitude; in that case the preferred extent is returned with the sign of
     * fixedPixels, so the fixed size never exceeds the preference.
     */
    private int fixedSize2PrefSize(Component c) {
        Dimension cPrefSize = c.getPreferredSize();
        int absFixedPixels = Math.abs(fixedPixels);
        if (horizontal) {
            if (cPrefSize.height < absFixedPixels) {
                return fixedPixels > 0 ? cPrefSize.height : -cPrefSize.height;
            }
        } else {
            if (cPrefSize.width < absFixedPixels) {
                return fixedPixels > 0 ? cPrefSize.width : -cPrefSize.width;
            }
        }
        return fixedPixels;
    }

    /**
     * Turns a size kept for the second component (given as a negative number) into a divider
     * position measured from the start: pane extent minus that size minus the divider, never below
     * 0.
     */
    private int invert(int pixels) {
        if (horizontal) {
            return Math.max(0, getSize().height + pixels - dividerWidth);
        } else {
            return Math.max(0, getSize().width + pixels - dividerWidth);
        }
    }

////////////////////////////////////// POSITIONING

    /**
     Set the divider location to a distance (in pixels) from the
     top of this component when the component is horizontal, and
     from its left otherwise.
     */
    private void setDividerLocationAbs(int newLocation, boolean isMouseEvent) {
        setDividerLocation(intLocationToFloatLocation(newLocation), isMouseEvent);
    }

    /**
     * Locations past the pane's end are cut to its extent, so the result is at most 1.0.
     */
    private float intLocationToFloatLocation(int newLocation) {
        // bounded by the size of the pane
        newLocation = horizontal ? Math.min(newLocation, getSize().height) : Math.min(newLocation, getSize().width);
        return newLocation / ((horizontal) ? (float) getSize().height : (float) getSize().width);
    }

////////////////////////////////////// SETTERS


    /**
     Set the divider location to a fraction of the size of the pane.
     A proportion of 0.2 for instance means that the first component has a size of 0.2*width, the second
     one the rest.
     Values outside 0.0 to 1.0 are ignored.
     */
    public void setDividerLocation(float p) {
        setDividerLocation(p, false);
    }

    private void setDividerLocation(float p, boolean isMouseEvent) {
        // Any location set this way, including by dragging, drops fixed-pixel mode.
        fixedPixels = 0;
        if ((p > 1.0) || (p < 0.0)) return;
        // Only a programmatic 0.0 or 1.0 marks the divider as pinned; drags never do, so a drag to
        // an end leaves the divider movable.
        currentlyFixed = !isMouseEvent && ((p == 0.00f) || (p == 1.00f));
        prop = p;
        positionComponents();
        // Only a showing pane is revalidated and repainted; otherwise the new bounds wait for the
        // next layout.
        if (this.isShowing()) {
            synchronized (getTreeLock()) { this.validateTree(); }
            this.repaint();
        }
    }

    private void positionComponents() {
        Dimension size = this.getSize();
        // The divider starts at prop of the extent along the split axis and spans the whole other
        // axis.
        int x = (horizontal) ? 0 : (int) (size.width * prop);
        int y = (!horizontal) ? 0 : (int) (size.height * prop);
        int width = (horizontal) ? size.width : dividerWidth;
        int height = (!horizontal) ? size.height : dividerWidth;
        divider.setBounds(x, y, width, height);

        if (this.getComponentCount() == 2) {
            int widthA = (horizontal) ? size.width : (int) (size.width * prop);
            // The second child gets the rest after the divider: at width 400, prop 0.25 and
            // dividerWidth 8, it is 400*0.75-8 = 292 wide and starts at x 100+8 = 108.
            int widthB = (horizontal) ? size.width : (int) (size.width * (1.0 - prop) - dividerWidth);
            int heightA = (!horizontal) ? size.height : (int) (size.height * prop);
            int heightB = (!horizontal) ? size.height : (int) (size.height * (1.0 - prop) - dividerWidth);

            // Padding is taken from both sides of each child, so xPad 4 shrinks a 100-pixel-wide
            // slot to a child 92 wide, placed 4 pixels in.
            getComponent(0).setBounds(xPad, yPad, widthA - 2 * xPad, heightA - 2 * yPad);
            getComponent(1).setBounds(xPad + ((horizontal) ? 0 : widthA + dividerWidth),
                    yPad + ((!horizontal) ? 0 : heightA + dividerWidth),
                    widthB - 2 * xPad, heightB - 2 * yPad);
        }
    }

////////////////////////////////////// GUI CONTROL

    public void repaint() {
        // Draws at once through update instead of scheduling a paint.
        Graphics g = this.getGraphics();
        try {
            update(g);
        } finally {
            g.dispose();
        }
    }

    public void paint(Graphics g) {
        update(g);
    }

    public void update(Graphics g) {
        // The background is filled only when padding is set, because the padding strips are not
        // covered by the children.
        if ((xPad != 0) || (yPad != 0)) {
            g.setColor(this.getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
        g.setColor(dividerColor);
        // A filled divider is drawn as a raised 3D bar; otherwise it is a flat bar inset by one
        // pixel on each side.
        if (fillDivider)
            g.fill3DRect(divider.x, divider.y, divider.width, divider.height, true);
        else
            g.fillRect(divider.x + 1, divider.y + 1, divider.width - 2, divider.height - 2);
    }

    public Dimension getPreferredSize() {
        if (this.getComponentCount() == 0)
            return super.getPreferredSize();

        // a single child takes the full space
        if (this.getComponentCount() == 1)
            return getComponent(0).getPreferredSize();

        // Along the split axis the preferred extents add up, and across it the larger one wins:
        // children preferring 100x50 and 80x70 give 100x120 when horizontal and 180x70 when
        // vertical.
        int widthA = getComponent(0).getPreferredSize().width;
        int widthB = getComponent(1).getPreferredSize().width;
        int heightA = getComponent(0).getPreferredSize().height;
        int heightB = getComponent(1).getPreferredSize().height;
        if (horizontal)
            return new Dimension(Math.max(widthA, widthB), heightA + heightB);
        else
            return new Dimension(widthA + widthB, Math.max(heightA, heightB));
    }

    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public void mouseMoved(MouseEvent e) {
        // A fixed divider shows no resize cursor; otherwise the cursor changes only over the
        // divider rectangle.
        if (isFixed())
            return;
        if (divider.contains(e.getPoint())) {
            setCursor(horizontal ? new Cursor(8) : new Cursor(11));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (isFixed())
            return;
        // The pointer is clamped to the range 1 to extent minus dividerWidth, then moved back one
        // pixel: at height 400 and dividerWidth 8, a drag to y 500 puts the divider top at 391,
        // and a drag to y -20 puts it at 0.
        if (resizing)
            // setDividerLocation sets the TOP of the divider
            if (horizontal)
                // keep the divider inside the pane
                setDividerLocationAbs(Math.min(Math.max(1, e.getY()), getSize().height - dividerWidth) - 1, true);
            else
                setDividerLocationAbs(Math.min(Math.max(1, e.getX()), getSize().width - dividerWidth) - 1, true);
    }


    /**
     * Dragging is blocked while fixedPixels is non-zero, or while fixedWhenZero is on and code
     * last set the divider to an end.
     */
    private boolean isFixed() {
        return (fixedPixels != 0 || (fixedWhenZero && currentlyFixed));
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    public void mousePressed(MouseEvent e) {
        // Only a press inside the divider rectangle starts a drag.
        resizing = divider.contains(e.getPoint());
    }

    public void mouseReleased(MouseEvent e) {
        resizing = false;
    }

///////////////////////////////////////////////// SETTER

    public void setSplitDirection(String horizOrVertic) {
        // A fixed locale keeps the lowercasing independent of the default locale; any text not
        // starting with h selects vertical.
        horizontal = horizOrVertic.toLowerCase(Locale.GERMAN).startsWith("h");

        if (this.isShowing()) {
            this.doLayout();
            synchronized (getTreeLock()) { this.validateTree(); }
            this.repaint();
        }
    }

    /**
     When set, a divider location of 0.0 or 1.0 set programmatically
     cannot be moved by the user.
     */
    public void setFixedWhenZero(boolean fixed) {
        fixedWhenZero = fixed;
    }

    public void setDividerColor(Color color) {
        dividerColor = color;
        if (this.isShowing())
            this.repaint();
    }

    public void setFillDivider(boolean b) {
        fillDivider = b;
        if (this.isShowing())
            this.repaint();
    }

    public void setDividerWidth(int i) {
        dividerWidth = i;
        // Changing the divider width or padding relays out at once only while the pane is showing.
        tryDoLayout();
    }

    /**
     Sets a horizontal padding of @param i pixels on the left and right
     of each component.
     */
    public void setXPad(int i) {
        xPad = i;
        tryDoLayout();
    }

    /**
     Sets a vertical padding of @param i pixels above and below
     each component.
     */
    public void setYPad(int i) {
        yPad = i;
        tryDoLayout();
    }

    public void setFixedPixels(int i) {
        // While the pane is showing, doLayout turns the new value into prop at once; zero returns
        // to proportional splitting with the prop last computed.
        fixedPixels = i;
        if (this.isShowing()) {
            this.doLayout();
            this.positionComponents();
            synchronized (getTreeLock()) { this.validateTree(); }
            this.repaint();
        }
    }

    public void tryDoLayout() {
        // Outside a showing pane nothing is laid out now; the container's next validation calls
        // doLayout.
        if (this.isShowing()) {
            this.doLayout();
            this.repaint();
        }
    }
}

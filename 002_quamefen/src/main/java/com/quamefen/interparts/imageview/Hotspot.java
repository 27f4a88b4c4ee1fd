/*
 * Base class for image regions that carry an id and an href and are painted in one of three state
 * colors. Each color getter tries the instance's own color first, then a static default shared by
 * every hotspot, and for the selected state a fixed fallback last, so the static setters change
 * every hotspot that has no color of its own. Subclasses supply the geometry: scaling to a display
 * size, hit testing, a bounding box, and painting into a Graphics or an int pixel array.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public abstract class Hotspot {

    /**
     * Int codes for the three states.
     */
    public static final int highlighted = 0;
    public static final int selected = 1;
    public static final int alwaysVisible = 2;
    static final Color fallbackSelectedColor = Color.red;
    /**
     * Null by default, so getSelectedColor returns fallbackSelectedColor until a default is set.
     */
    static Color defaultSelectedColor = null;
    static Color defaultHighlightedColor = Color.lightGray;
    static Color defaultAlwaysVisibleColor = Color.green;
    private String id;
    private String href;
    /**
     * Per-instance overrides; null means the static default applies, so setting one back to null
     * reverts that hotspot to the default.
     */
    public Color selectedColor = null;
    public Color highlightedColor = null;
    public Color alwaysVisibleColor = null;

    public static void setDefaultSelectedColor(Color c) {
        defaultSelectedColor = c;
    }

    public static void setDefaultHighlightedColor(Color c) {
        defaultHighlightedColor = c;
    }

    public static void setDefaultAlwaysVisibleColor(Color c) {
        defaultAlwaysVisibleColor = c;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getHRef() {
        return href;
    }

    public void setHRef(String href) {
        this.href = href;
    }

    public void setHighlightedColor(Color c) {
        highlightedColor = c;
    }

    /**
     * Parses a color string; if Toolbox.stringToColor throws IllegalArgumentException, the fixed
     * string "#FF0000" is parsed instead, so a bad value still sets an explicit color rather than
     * leaving the default in place.
     */
    public void setHighlightedColorWithFallback(String cs) {
        Color c;
        try {
            c = Toolbox.stringToColor(cs);
        } catch (IllegalArgumentException iae) {
            c = Toolbox.stringToColor("#FF0000");
        }
        setHighlightedColor(c);
    }

    public Color getHighlightedColor() {
        return (highlightedColor != null) ? highlightedColor : defaultHighlightedColor;
    }

    public void setSelectedColor(Color c) {
        selectedColor = c;
    }

    public void setSelectedColorWithFallback(String cs) {
        Color c;
        try {
            c = Toolbox.stringToColor(cs);
        } catch (IllegalArgumentException iae) {
            c = Toolbox.stringToColor("#FF0000");
        }
        setSelectedColor(c);
    }

    /**
     * Three-level lookup: with no instance color and no default set, it returns Color.red.
     */
    public Color getSelectedColor() {
        if (selectedColor != null) {
            return selectedColor;
        } else if (defaultSelectedColor != null) {
            return defaultSelectedColor;
        } else {
            return fallbackSelectedColor;
        }
    }

    public void setAlwaysVisibleColor(Color c) {
        alwaysVisibleColor = c;
    }

    public void setAlwaysVisibleColorWithFallback(String cs) {
        Color c;
        try {
            c = Toolbox.stringToColor(cs);
        } catch (IllegalArgumentException iae) {
            c = Toolbox.stringToColor("#FF0000");
        }
        setAlwaysVisibleColor(c);
    }

    public Color getAlwaysVisibleColor() {
        return (alwaysVisibleColor != null) ? alwaysVisibleColor : defaultAlwaysVisibleColor;
    }

    /**
     * A null color is ignored, leaving all three current colors unchanged rather than resetting
     * them to the defaults.
     */
    public void setAllPossibleHotspotStatesColor(Color c) {
        if (c != null) {
            setHighlightedColor(c);
            setAlwaysVisibleColor(c);
            setSelectedColor(c);
        }
    }

    /**
     * A null string is skipped entirely; an unparseable one falls back as in the single-state
     * variants, and the result is then applied to all three states.
     */
    public void setAllPossibleHotspotStatesColorWithFallback(String cs) {
        if (cs != null) {

            Color c;
            try {
                c = Toolbox.stringToColor(cs);
            } catch (IllegalArgumentException iae) {
                c = Toolbox.stringToColor("#FF0000");
            }
            setHighlightedColor(c);
            setAlwaysVisibleColor(c);
            setSelectedColor(c);
        }
    }

    public abstract void scale(int width, int height, int imageWidth, int imageHeight, boolean keepAspect);

    public abstract void paint(Graphics g, int hsstate, boolean obstruction, boolean usecolortitles, int dx, int dy);

    public abstract void paint(int[] pix, int w, int h, boolean obstruction, boolean usecolortitles, int dx, int dy);

    public abstract void paint(int[] pix, int w, int h, boolean obstruction, boolean usecolortitles, int dx, int dy, float alphaf);

    public abstract boolean contains(int x, int y);

    public abstract Rectangle getBoundingBox();

    public abstract String toString();
}

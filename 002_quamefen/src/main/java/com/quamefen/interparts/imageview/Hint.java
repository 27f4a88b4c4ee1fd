/*
 * Draws a small multi-line text box over an ImageView carrier, whose font (read through a cast to
 * Component) drives both measuring and drawing. setText splits the text on newlines and sizes the
 * box through calcSize; showHint also moves the box and makes it visible; paint draws it shifted
 * by an offset the caller gives. The size is computed only when text is set, so a later change to
 * the carrier's font is not reflected in w and h until setText runs again.
 */
package com.quamefen.interparts.imageview;

import com.quamefen.util.Toolbox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.StringTokenizer;

/**
 * Tooltip-like hint box drawn on an ImageView. The first text line is bold,
 * the following lines are plain.
 */
public class Hint {

    private ImageView carrier;
    private String text;
    /**
     * Box position and size in carrier coordinates; every calcSize overwrites w and h.
     */
    public int x, y, w, h;
    /**
     * Padding in pixels between lines and at the edges; text is drawn 2*gap in from the left.
     */
    private int gap;
    private Color bgColor;
    private Color textColor;
    private Color borderColor;
    private boolean visible;

    public Hint(ImageView carrier) {
        text = "";
        gap = 2;
// A TipYellow color.
        bgColor = new Color(255, 255, 204);
        textColor = Color.black;
        borderColor = null;
        visible = false;
        this.carrier = carrier;
    }

    public void setText(String text) {
        this.text = text;
        calcSize();
    }

    public void setTextColor(Color c) {
        textColor = c;
    }

    public void setBackground(Color c) {
        bgColor = c;
    }

    public void setBorderColor(Color c) {
        borderColor = c;
    }

    public void paint(Graphics g, int dx, int dy) {
        if (visible) {
            int x = this.x + dx;
            int y = this.y + dy;
            if (bgColor != null) {
                g.setColor(bgColor);
                g.fillRect(x, y, w, h);
            }
            if (borderColor != null) {
                g.setColor(borderColor);
                // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outline
                // inside the filled area.
                g.drawRect(x, y, w - 1, h - 1);
            }
            g.setColor(textColor);
            g.setFont(Toolbox.getFont(((Component) carrier).getFont().getName(), Font.BOLD, ((Component) carrier).getFont().getSize()));
            // StringTokenizer skips empty tokens, so consecutive newlines collapse and no blank
            // line is drawn; text with no tokens draws only the background and border.
            StringTokenizer st = new StringTokenizer(text, "\n");
            if (!st.hasMoreTokens()) {
                return;
            }
            String currentLine = st.nextToken();
            FontMetrics fm = g.getFontMetrics(((Component) carrier).getFont());
            int yy = gap + fm.getAscent();
            int textH = ((Component) carrier).getFont().getSize();
            g.drawString(currentLine, x + 2 * gap, y + yy);
            // The extra pixel separates the bold first line from the plain lines below it.
            yy += textH + gap + 1;
            g.setFont(Toolbox.getFont(((Component) carrier).getFont().getName(), Font.PLAIN, ((Component) carrier).getFont().getSize()));
            String l = null;
            while (st.hasMoreTokens()) {
                l = st.nextToken();
                g.drawString(l, x + 2 * gap, y + yy);
                yy += textH + gap;
            }
        }
    }

    private void calcSize() {
        StringTokenizer st = new StringTokenizer(text, "\n");
        w = 0;
        h = gap;
        FontMetrics fm = ((Component) carrier).getFontMetrics(Toolbox.getFont(((Component) carrier).getFont().getName(), Font.BOLD, ((Component) carrier).getFont().getSize()));
        String tmpStr;
        while (st.hasMoreTokens()) {
            tmpStr = st.nextToken();
            if (w < fm.stringWidth(tmpStr)) {
                w = fm.stringWidth(tmpStr);
            } 
                h += fm.getHeight() + gap;
            // lines after the first are measured with the plain font
            fm = ((Component) carrier).getFontMetrics(Toolbox.getFont(((Component) carrier).getFont().getName(), Font.PLAIN, ((Component) carrier).getFont().getSize()));
        }
        // Adds 2*gap of inset on each side, matching the 2*gap left offset used in paint.
        w += 4 * gap;
    }

    public void setPos(Point p) {
        x = p.x;
        y = p.y;
    }

    public void setVisible(boolean vis) {
        visible = vis;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showHint(int x, int y) {
        showHint(text, x, y);
    }

    /**
     * The text is set first so the size is recomputed before the box becomes visible.
     */
    public void showHint(String text, int x, int y) {
        setText(text);
        this.x = x;
        this.y = y;
        visible = true;
    }

    public void hideHint() {
        visible = false;
    }
}

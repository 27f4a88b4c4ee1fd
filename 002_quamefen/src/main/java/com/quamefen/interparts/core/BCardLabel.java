/*
 * Draws one tab label of a CardPane and reports presses on it as action events whose command is
 * the label text. Colours, fonts and padding all come from the owning CardPane. shaded selects the
 * unselected look, and a null label turns the component into a plain filler line.
 */
package com.quamefen.interparts.core;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

class BCardLabel extends Canvas implements MouseListener {
	
	CardPane cp;
	boolean shaded = false;
	String label;
	int w = 0, h = 0, asc;	
	
	public BCardLabel(CardPane cp, String label) {
		this.label = label; 
		this.cp = cp;
		addMouseListener(this);
	}
	
	public String getLabel() {
		return label;
	}
	
	public Dimension getPreferredSize() {
		// The size is measured only once. The first call with a label caches w, h and asc using
		// the font for the shaded state at that moment, and later calls reuse them. The height is
		// the font's point size, not its line height.
		if ((w == 0) && (label != null)) {
			Font f = (shaded?
				(cp.shadedFont != null ? cp.shadedFont : cp.getFont()) :
				(cp.selectedFont != null ? cp.selectedFont : cp.getFont()));
			FontMetrics fm = getFontMetrics(f);
			asc = fm.getAscent();
			w = fm.stringWidth(label);
			h = f.getSize();
		}
		// Example: a label 50 pixels wide, font size 12, and paddings of 6 and 3 give a size of 62
		// by 18.
		return new Dimension(w + 2*cp.labelXPadding, h + 2*cp.labelYPadding);
	}

	public void paint(Graphics g) {
		update(g);
	}	

	public void update(Graphics g) {
		int w = getSize().width;
		int h = getSize().height;
		g.clearRect(0, 0, w, h);
		
		if (label == null) {
			g.setColor(cp.lineColor);
			g.drawLine(0, h-1, w, h-1);
		}
		else if (shaded) {
			g.setColor(cp.shadedBgColor);
			// The rounded rectangle runs two pixels past the bottom edge, so only its top corners
			// show. The arc is a quarter of the height, which is 5 for a tab 20 pixels high.
			g.fillRoundRect(1, 1, w-2, h+2, h / 4, h / 4);
			g.setColor(cp.lineColor);
			g.drawRoundRect(1, 1, w-2, h+2, h / 4, h / 4);
			// Only shaded tabs draw the bottom line, so the selected tab stays open toward the
			// content below it.
			g.drawLine(0, h-1, w, h-1);
			g.setColor(cp.shadedFontColor);
			g.setFont(cp.shadedFont != null ? cp.shadedFont : cp.getFont());
			g.drawString(label, cp.labelXPadding, cp.labelYPadding + asc);
		}
		else {
			g.setColor(cp.selectedBgColor);
			g.fillRoundRect(1, 1, w-2, h+2, h / 4, h / 4);
			g.setColor(cp.lineColor);
			g.drawRoundRect(1, 1, w-2, h+2, h / 4, h / 4);
			g.setColor(cp.selectedFontColor);
			g.setFont(cp.selectedFont != null ? cp.selectedFont : cp.getFont());
			g.drawString(label, cp.labelXPadding, cp.labelYPadding + asc);
		}
	}
	
	/** MouseListener methods. */
	public void mousePressed(MouseEvent e) { if (label != null) fireActionEvent(e); }
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	/** Listeners approach. */
	private Vector listeners = new Vector(5, 4);	
	public void addActionListener(ActionListener al) { listeners.addElement(al); }
	public void removeActionListener(ActionListener al) { listeners.removeElement(al); }
	private void fireActionEvent(MouseEvent e) {
		ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label);
		// The loop holds the vector's lock, which add and remove also take through Vector's
		// synchronized methods, so the list cannot change during the loop.
		synchronized(listeners) {
			for (int i = 0; i < listeners.size(); i++) {
			((ActionListener)listeners.elementAt(i)).actionPerformed(ae);
			}
		}
	}
}

/*
 * A panel that places a single child inside a viewport container, with its own horizontal and
 * vertical scrollbars, a corner square, and optional mouse wheel scrolling. Any added component
 * other than the internal parts becomes the child. doLayout picks the visible bars from the policy
 * and the child's preferred size, sizes them, and moves the child to the negative scroll position.
 * Dragging a scrollbar moves the child directly, while scrolling from code waits for a later
 * layout. A child must be added before any layout or size query, since both use it.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.BMouseWheelListener;
import com.quamefen.util.Toolbox;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
* Like a java.awt.ScrollPane but with possibility of listening automatically on
* mouse wheel events.
*/
public class BScrollPane extends Panel implements AdjustmentListener,
	BMouseWheelListener {

	/** Scrollbar policy constant (the value is 0). */
	public static final int SCROLLBARS_ALWAYS = 0;
	/** Scrollbar policy constant (the value is 1). */
	public static final int SCROLLBARS_AS_NEEDED = 1;
	/** Scrollbar policy constant (the value is 2). */
	public static final int SCROLLBARS_NEVER = 2;
	
	/** Vertical scrollbar. */
	Scrollbar vBar;
	/** Horisontal scrollbar. */
	Scrollbar hBar;
	/** Grey square between the two scrollbars. */
	Canvas can;
	/** The container holding the 'viewport'. */
	SPContainer container;
	
	/** The component we will be scrolling. */
	Component child;
	/** The width of the scrollbars. */
	int barWidth = 15;
	/** The increment used when turning the mouse wheel. */
	int wheelIncrement = 16;
	
	/** The scrollbar policy. */
	int policy = SCROLLBARS_AS_NEEDED;

	/** True on old Microsoft and Netscape VMs; the scrollbar maximums are then reduced by the viewport size. */
	boolean scrollbarBug = false;
	
	/**
	* The constructor.
	*
	* @param setPolicy scrollbar policy, one of the SCROLLBARS_XXX constants.
	* @param listenToMouseWheel if <code>true</code> we will listen to mouse wheel
	* events automatically. 
	*/
	public BScrollPane(int setPolicy, boolean listenToMouseWheel) {
		
		// Check for known bug in java.awt.Scrollbar
		String vendor = System.getProperty("java.vendor");
		String ver = System.getProperty("java.version");
		// This flag is set for certain vendor and version pairs, and doLayout then subtracts the
		// viewport size from each scrollbar maximum.
		scrollbarBug = (
			   (vendor.equals("Microsoft Corp.") && (ver.startsWith("1.0") || ver.equals("1.1")) ) ||
			   (vendor.equals("Netscape Communications Corporation") && (ver.startsWith("1.0") || ver.equals("1.1.2")) ) );
		
		policy = setPolicy;
		
		// With no layout manager, only doLayout places the bars, the corner and the container.
		setLayout(null);
		vBar = new Scrollbar(java.awt.Scrollbar.VERTICAL);
		hBar = new Scrollbar(java.awt.Scrollbar.HORIZONTAL);
		can = new Canvas();
		container = new SPContainer(this);
		container.setLayout(null);
		
		add(vBar);
		add(hBar);
		add(can);
		add(container);
		
		vBar.addAdjustmentListener(this);
		hBar.addAdjustmentListener(this);

		// This sets only the initial state; under this policy doLayout leaves both flags false, so
		// the bars stay hidden at every layout.
		if (setPolicy == SCROLLBARS_NEVER) {
			hBar.setVisible(false);
			vBar.setVisible(false);
			can.setVisible(false);
		}

		vBar.setUnitIncrement(19);
		vBar.setBlockIncrement(120);
		hBar.setUnitIncrement(40);
		hBar.setBlockIncrement(200);
		
		// The pane registers itself as its own wheel listener.
		if (listenToMouseWheel) Toolbox.setupMouseWheelSupport(this, this);
	}
	
	//--------------------------------------------------
	// BMouseWheelListener methods
	//--------------------------------------------------
	
	public void mouseWheelMoved(Point position, int clicks) {
	
		// The dead area is the corner square where the two bars meet; wheel turns over it are
		// ignored.
		boolean deadArea = (hBar.isVisible() && vBar.isVisible() &&
			position.x + barWidth > getSize().width && position.y + barWidth > getSize().height);
		
		if (deadArea) return;
		
		// Trigger only one or the other
		if (hBar.isVisible() && position.y + barWidth > getSize().height)
			setScrollPosition(hBar.getValue() + clicks * wheelIncrement, vBar.getValue());
		else if (vBar.isVisible())
			setScrollPosition(hBar.getValue(), vBar.getValue() + clicks * wheelIncrement);

		// Example: three clicks over the content scroll the vertical bar by 48 pixels, or the
		// horizontal bar when the pointer is over its strip. Setting a Scrollbar value from code
		// sends no adjustment event, so it is this layout call that moves the child.
		doLayout();
	}

	//--------------------------------------------------
	// Positioning the sub-components
	//--------------------------------------------------
	
	/** Returns the width of the scrollbars. */
  	public int getBarWidth() { return barWidth; }

	/**
	* Does the proper layout for this component based on the 'policy'
	* and the size of the 'child' component compared to the size of this
	* component.
	*/
	public void doLayout() {
		Dimension preferredSize = child.getPreferredSize();
		Dimension viewPort = new Dimension(getSize());
				
		boolean showHBar = false, showVBar = false;
				
		if (policy == SCROLLBARS_ALWAYS) {
			viewPort.height -= barWidth;
			viewPort.width -= barWidth;
			showHBar = true;
			showVBar = true;
		} 
		else if (policy == SCROLLBARS_AS_NEEDED) {
			// Example: a 200 by 100 pane with a 300 by 80 child needs a horizontal bar, which
			// leaves a viewport height of 85. The child still fits that height, so no vertical bar
			// appears. The first bar is checked against the full size, the second against the
			// viewport already reduced by the first.
			if (preferredSize.width > getSize().width) {
				viewPort.height -= barWidth;
				showHBar = true;
				if (preferredSize.height > viewPort.height) {
					viewPort.width -= barWidth;
					showVBar = true;
				}
			} else {
				if (preferredSize.height > getSize().height) {
					viewPort.width -= barWidth;
					showVBar = true;
					if (preferredSize.width > viewPort.width) {
						viewPort.height -= barWidth;
						showHBar = true;
					}
				}
			}
		}

		// Vertical bar: x,y,breadth,length
		vBar.setBounds(viewPort.width, 0, barWidth, viewPort.height);
		vBar.setVisible(showVBar);
		// Horizontal bar: x,y,length,breadth
		hBar.setBounds(0, viewPort.height, viewPort.width, barWidth);
		hBar.setVisible(showHBar);
		can.setBounds(viewPort.width, viewPort.height, barWidth, barWidth);
		// The corner square shows when both bars show; when neither shows, it sits just past the
		// bottom right corner of the viewport.
		can.setVisible(showHBar == showVBar);
		
		// The child is stretched to at least the viewport size, so it always covers the container.
		Dimension childNewSize = new Dimension(preferredSize);
		if (preferredSize.width < viewPort.width) childNewSize.width = viewPort.width;
		if (preferredSize.height < viewPort.height) childNewSize.height = viewPort.height;
		
		// Set scroll bars values
		int hMax = childNewSize.width, vMax = childNewSize.height;

		// java.awt.Scrollbar reports are buggy, correct for it
		if (scrollbarBug) {
			hMax -= viewPort.width;
			vMax -= viewPort.height;
		}

		// The visible amount is the viewport size and the maximum is the child size, so the
		// largest value is the child size minus the viewport; Scrollbar clamps the current value
		// into that range.
		hBar.setValues(getScrollPosition().x, viewPort.width, 0, hMax);
		vBar.setValues(getScrollPosition().y, viewPort.height, 0, vMax);
				      		
		// Put child to its location
		container.setSize(
			vBar.isVisible() ? getSize().width - barWidth : getSize().width,
			hBar.isVisible() ? getSize().height - barWidth : getSize().height);		


		// Placing the child at the negated scroll position shows the part of it that starts at
		// that offset in the container's top left corner.
		child.setBounds(-getScrollPosition().x, -getScrollPosition().y,
			childNewSize.width, childNewSize.height);
	}
		
	public void addImpl(Component comp, Object constraints, int index) { 
 
		// Everything except child is a subcomponent:
		if (comp == vBar || comp == hBar || comp == can || comp == container) {
			super. addImpl(comp, constraints, index);
			return;
		}
		
		// Any other component becomes the child inside the viewport container. A second call
		// replaces the child reference, but the earlier component stays in the container.
		child = comp;
		container.add(child);
	}
	
	/** Returns the scroll bar for the vertical scrolling. */
  	public Scrollbar getVAdjustable() { return vBar; }
	
	/** Returns the scroll bar for the horisontal scrolling. */
  	public Scrollbar getHAdjustable() { return hBar; }
	
	/** Returns the dimension where we can display something. */
  	public Dimension getViewportSize() { return container.getSize(); }
		
	/** Returns the preferred size of <code>child</code>. */
  	public Dimension getPreferredSize() { return child.getPreferredSize(); }


    /**
     * Scrolls to the specified position within the display area.
     * (implements same functionality as java.awt.ScrollPane)
     *
	 * @param x the x position to scroll to
	 * @param y the y position to scroll to
	 */
  	public void setScrollPosition(int x, int y) {

    	hBar.setValue(x);
    	vBar.setValue(y);
    	// This does not move the child; the child follows at the next doLayout.
    	invalidate();
	}

    
    /**
     * Gets the current scroll position.
	 *
     * @return value of scroll position.
     * (implements same functionality as java.awt.ScrollPane)
	 */
  	public Point getScrollPosition() {

    	return new Point(hBar.getValue(), vBar.getValue());
	}
	
	/**
	* Listener method for scroll bars' events.
	*/
	public void adjustmentValueChanged(AdjustmentEvent e) {

		if (e.getSource() == hBar) {
			// Scrolling by the user moves the child at once and keeps its other coordinate.
			child.setLocation(-e.getValue(), child.getLocation().y);
		} else if (e.getSource() == vBar) {
			child.setLocation(child.getLocation().x, -e.getValue());
		}
	}

	//--------------------------------------------------
	// Class SPContainer
	//--------------------------------------------------
	
	/**
	* The container of the 'viewport' for the child component.
	* Its update does not erase the background before painting.
	* 
	* @see java.awt.Component#repaint(long, int, int, int, int)
	*/
	static class SPContainer extends Panel {
		
		private final BScrollPane scrollPane;
		
		SPContainer(BScrollPane sp) {
			scrollPane = sp;
		}
		
		/* Deliberate no erasing of background since this will
		be done by child component. */
		public void update(Graphics g) {
			// Painting without clearing works because doLayout stretches the child to at least the
			// viewport size.
			paint(g);
		}
	}	
}

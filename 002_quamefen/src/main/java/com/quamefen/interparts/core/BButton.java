/*
 * A clickable AWT canvas that shows either a text label or one of four images, picked from its
 * enabled, pressed, hover and toggled state, and tells action listeners about a completed click.
 * The constructor chooses the mode. A non-null label means text mode; otherwise image names are
 * resolved against a base URL and loaded through Toolbox.getIcon. The mouse callbacks only flip
 * isPressed and isMouseOver and request a repaint. update reads those flags to draw the border,
 * hover fill, underline and content, and mouseReleased turns a press that ends over the button
 * into an event for a copy-on-write listener list.
 */
package com.quamefen.interparts.core;

import com.quamefen.util.Toolbox;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.Vector;

public class BButton extends Canvas implements MouseListener, MouseMotionListener {

	/**
	 * Images are loaded only in image mode, and any of them may stay null; update then passes to
	 * the next image in its order of preference.
	 */
	private Image defaultImage, pressedImage, disabledImage, toggledImage;
	private String defaultImgName, pressedImgName, disabledImgName, toggledImgName;
	private URL baseURL;
	/**
	 * isPressed is set by a press and cleared on every release, while isMouseOver follows enter
	 * and exit, so a press dragged off the button leaves isPressed true but isMouseOver false.
	 */
	private boolean isPressed, isMouseOver;
	private boolean isToggled = false;
	/**
	 * In image mode w and h keep the size given to the constructor; in text mode getPreferredSize
	 * overwrites them from the font metrics on every call.
	 */
	private int w = 0;
	private int h = 0;
	/**
	 * Padding between the border and the text; in the pressed state the label and the fill are
	 * drawn one pixel further right and down inside it.
	 */
	private int hSpacing = 3;
	private int vSpacing = 3;
	private Color disabledColor = Color.lightGray;
	private Color borderColor = null;
	private boolean noBorder = false;
	private Color hoverBGColor = null;
	private Color hoverFGColor = null;
	private boolean underlineOnHover = false;
	private String text = null;
	private String actionCommand;
	private transient Vector actionListeners;

	/* If 'true', images are drawn with the background color [255,255,255,0].
	If 'false', images are drawn without a background color. */
	private boolean replaceTransparentBGColorInGif = true;

	public BButton() {

		// Image mode with no images and a fixed 20 by 20 size; images can be supplied later
		// through setIcons.
		this(null, null, null, null, 20, 20);
	}

	public void setEnabled(boolean e) {
		super.setEnabled(e);
		repaint();
	}

	public boolean isEnabled() {

		return super.isEnabled();
	}

	/**
	 * Creates a BButton with the specified label. The width and height of the button
	 * will be adjusted to match the text.
	 * 
	 * @param label a String containing the label to be used for the button
	 */
	public BButton(String label) {
		// The -1 sizes are never stored, because the main constructor copies width and height only
		// when the label is null.
		this(label, null, null, null, null, null, -1, -1);
	}

	/**
	 * Creates a BButton that uses the specified image resources (relative to
	 * the base URL).
	 * 
	 * @param theBaseURL the base URL for the images
	 * @param defaultImageName the default (button image 'up')
	 * @param pressedImageName the image to show when user 'presses'
	 * @param disabledImageName the image to show when button is disabled
	 * @param width The width of the button
	 * @param height The height of the button
	 */
	public BButton(URL theBaseURL, String defaultImageName, String pressedImageName,
						String disabledImageName, int width, int height) {
		this(null, theBaseURL, defaultImageName, pressedImageName,
				disabledImageName, null, width, height);
	}

	/**
	 * Creates a BButton with the specified label or uses the specified image resources
	 * (relative to the base URL). If no label is given then the given width and height
	 * are used for the button.
	 * 
	 * @param label a String containing the label to be used for the button
	 * @param theBaseURL the base URL for the images
	 * @param defaultImageName the default (button image 'up')
	 * @param pressedImageName the image to show when user 'presses'
	 * @param disabledImageName the image to show when button is disabled
	 * @param toggledImageName the image to show when button is 'toggled'
	 * @param width The width of the button
	 * @param height The height of the button
	 */
	public BButton(String label, URL theBaseURL, String defaultImageName,
						String pressedImageName, String disabledImageName,
						String toggledImageName, int width, int height) {

		// No background color for images on Java 1.1
		String ver = System.getProperty("java.version");
        // A version such as 1.1.8 matches the prefix test and plain 1.1 the equality test; both
        // turn off the background colour that update passes to drawImage.
        if (ver.startsWith("1.1.") || ver.equals("1.1"))
			replaceTransparentBGColorInGif = false;
		ver = null;

		text = label;
		isPressed = false;
		isMouseOver = false;
		addMouseListener(this);
		addMouseMotionListener(this);
		// Text mode skips all image setup, so actionCommand stays null there unless
		// setActionCommand is called.
		if (label == null) {
			baseURL = theBaseURL;
			defaultImgName = defaultImageName;
			pressedImgName = pressedImageName;
			disabledImgName = disabledImageName;
			toggledImgName = toggledImageName;

			// The command takes the component name as it stands at construction; a later setName
			// does not change it.
			actionCommand = getName();

			tryLoadImages();
			
			w = width;
			h = height;
		}
	}
	
	/**
	 * Each non-null name is resolved relative to baseURL and loaded in its own try block. A
	 * malformed URL or a failed load is printed and leaves only that field as it was, while the
	 * other images still load. prepareImage starts loading early, with this component as the
	 * observer.
	 */
	public void tryLoadImages() {
		if (defaultImgName != null) {
			try {
				defaultImage = Toolbox.getIcon(new URL(baseURL, defaultImgName));
				prepareImage(defaultImage, this);
			}
			catch (Exception e) { e.printStackTrace(System.err); }
		}
		if (pressedImgName != null) {
			try {
				pressedImage = Toolbox.getIcon(new URL(baseURL, pressedImgName));
				prepareImage(pressedImage, this);
			}
			catch (Exception e) { e.printStackTrace(System.err); }
		}
		if (disabledImgName != null) {
			try {
				disabledImage = Toolbox.getIcon(new URL(baseURL, disabledImgName));
				prepareImage(disabledImage, this);
			}
			catch (Exception e) { e.printStackTrace(System.err); }
		}
		if (toggledImgName != null) {
			try {
				toggledImage = Toolbox.getIcon(new URL(baseURL, toggledImgName));
				prepareImage(toggledImage, this);
			}
			catch (Exception e) { e.printStackTrace(System.err); }
		}
	}
	
	public void setActionCommand(String command) {

		actionCommand = command;
	}

	public void setIcons(URL theBaseURL, String defaultImageName,
							String pressedImageName,
							String disabledImageName,
							String toggledImageName) {

		baseURL = theBaseURL;
		defaultImgName = defaultImageName;
		pressedImgName = pressedImageName;
		disabledImgName = disabledImageName;
		toggledImgName = toggledImageName;

		// A null name skips that image in tryLoadImages, so the image loaded earlier stays in its
		// field.
		tryLoadImages();
	}

	public void setLabel(String newLabel) {
		text = newLabel;
		// This only marks the layout invalid; the new preferred size is measured the next time a
		// layout asks for it.
		invalidate();
	}

	public boolean isToggled() {

		return isToggled;
	}

	public void setToggled(boolean status) {

		isToggled = status;
		repaint();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		isMouseOver = true;
		repaint();
	}

	public void mouseExited(MouseEvent e) {
		isMouseOver = false;
		repaint();
	}

	public void mousePressed(MouseEvent e) {
		isPressed = true;
		isMouseOver = true;
		repaint();
	}

	public void mouseReleased(MouseEvent e) {

		// The event fires only when the release ends a press that is still over the button.
		// Dragging off triggers mouseExited, which clears isMouseOver and so cancels the click.
		if (isPressed && isMouseOver) {
			fireActionPerformed(new ActionEvent(this, 1, actionCommand));
		}

		isPressed = false;
		repaint();
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void paint(Graphics g) {
	
		// Both paths share one routine, so the drawing never depends on AWT clearing the
		// background first.
		update(g);		
	}

	public void update(Graphics g) {

		try {
			if (!isVisible()) {
				return;
			}
	
			int bw = getSize().width;
			int bh = getSize().height;
			g.clearRect(0, 0, bw, bh);

			FontMetrics fm = g.getFontMetrics();
			// Baseline of the hover underline: for a label it is 2 plus the font height, otherwise
			// the default image height. With no label and no default image it is the button
			// height.
			int lineY = (text != null) ? 2 + fm.getHeight()
					: (defaultImage != null ? defaultImage.getHeight(null) : bh);

			/* 1. DRAW THE BORDER */
			if (!noBorder) {
				if (isEnabled()) {
					g.setColor(borderColor != null ? borderColor : getForeground());
				} else {
					g.setColor(disabledColor);
				}
				// The rectangle is drawn at the size minus one so that its right and bottom edges
				// fall inside the component.
				g.drawRect(0, 0, bw-1, bh-1);
			}

			/* 2. HANDLE 'HOVER' AND 'PRESSED' STATUS */
			if (isEnabled()) {
	
				if (isMouseOver) {
						
					if (hoverBGColor != null) {
						g.setColor(hoverBGColor);
						// The pressed fill is shifted one pixel right and down from the hover
						// fill, which gives the button a sunken look.
						if (isPressed) { // 'pressed' state
							if (text != null) {
								g.fillRect(hSpacing+1, vSpacing+1,
									bw-2*hSpacing, bh-2*hSpacing);
							} else {
								g.fillRect(2, 2, bw-2*hSpacing, bh-2*hSpacing);
							}							
						} else { // 'hover' state
							if (text != null) {
								g.fillRect(hSpacing, vSpacing,
									bw-2*hSpacing, bh-2*hSpacing);
							} else {
								g.fillRect(1, 1, bw-2*hSpacing, bh-2*hSpacing);
							}
						}
					}

					// The colour chosen here is also the colour the label is drawn with below.
					if (hoverFGColor != null) g.setColor(hoverFGColor);
					else g.setColor(getForeground());
					if (underlineOnHover) {
						if (isPressed) {
							// When pressed, the underline moves one pixel down and right together
							// with the text.
							g.drawLine(hSpacing+2, lineY, bw-hSpacing, lineY);
						} else {
							g.drawLine(hSpacing+1, lineY-1, bw-hSpacing-1, lineY-1);
						}
					}

				} else { // Not on pointer
					g.setColor(getForeground());
				}
			}

			/* 3. PAINT BUTTON LABEL AND IMAGES */
			if (text != null) {
				if (isPressed) {
					// Example with the default spacing of 3 and an ascent of 12: the label is
					// drawn at (3, 15), or at (4, 16) while pressed.
					g.drawString(text, hSpacing+1, vSpacing + 1 + fm.getAscent());
				} else {
					g.drawString(text, hSpacing, vSpacing + fm.getAscent());
				}
			}
			/* Handle images and different status */
			else {
				// Images are chosen in this order: the disabled image when disabled, then the
				// pressed image while the press is still over the button, then the toggled image
				// when toggled, then the default image. A null image passes to the next choice.
				if (!isEnabled() && disabledImage != null) {
					if (replaceTransparentBGColorInGif) {
						// Transparent pixels are filled with this colour, whose alpha is zero.
						g.drawImage(disabledImage, 0, 0, new Color(255, 255, 255, 0), this);
					} else {
						g.drawImage(disabledImage, 0, 0, this);
					}
				} else {
					if (isPressed && isMouseOver && pressedImage != null) {
						if (replaceTransparentBGColorInGif) {
							g.drawImage(pressedImage, 1, 1, new Color(255, 255, 255, 0), this);
						} else {
							g.drawImage(pressedImage, 1, 1, this);
						}
					} else {
						if (isToggled && toggledImage != null) {
							if (replaceTransparentBGColorInGif) {
								g.drawImage(toggledImage, 0, 0, new Color(255, 255, 255, 0), this);
							} else {
								g.drawImage(toggledImage, 0, 0, this);
							}
						} else {
							if (defaultImage != null) {
								if (replaceTransparentBGColorInGif) {
									g.drawImage(defaultImage, 0, 0, new Color(255, 255, 255, 0), this);
								} else {
									g.drawImage(defaultImage, 0, 0, this);
								}
							}
						}
					}
				}
			}

		}
		catch (NullPointerException npe) { // Image not loaded
			// Do nothing
		}
	}

	public void setNoBorder(boolean b) {

		noBorder = b;		
	}
	
	public void setBorderColor(Color c) {
	
		borderColor = c;
	}

	public void setHoverBGColor(Color c) {
			
		hoverBGColor = c;
	}
	
	public void setHoverFGColor(Color c) {
	
		hoverFGColor = c;
	}
	
	public void setUnderlineOnHover(boolean b) {
	
		underlineOnHover = b;
	}

	/**
	* Overriden method.
	*/
	public Dimension getPreferredSize() {

		if (text != null) {
			FontMetrics fm = getFontMetrics(getFont());
			// Example: a label 40 pixels wide in a font 15 pixels high, with spacing 3, gives a
			// size of 46 by 21.
			w = fm.stringWidth(text) + 2*hSpacing;
			h = fm.getHeight() + 2*vSpacing;
		}

		return new Dimension(w, h);
	}

	/**
	* Overriden method.
	*/
	public Dimension getMinimumSize() {

		// Same as 'preferred'
		return getPreferredSize();
	}
	
	/**
	* Overriden method.
	*/
	public Dimension getMaximumSize() {
	
		// Same as 'preferred'
		return getPreferredSize();
	}

	public synchronized void removeActionListener(ActionListener l) {

        // Removal and addition both replace actionListeners with an edited clone instead of
        // changing it in place, so a fire already looping over its own reference sees a list that
        // does not change.
        if (actionListeners != null && actionListeners.contains(l)) {
            Vector v = (Vector) actionListeners.clone();
            v.removeElement(l);
            actionListeners = v;
        }
    }
	
	public synchronized void addActionListener(ActionListener l) {

        // A listener that is already present is ignored, so a listener added twice is notified
        // only once.
        Vector v = actionListeners == null ? new Vector(2) : (Vector) actionListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            actionListeners = v;
        }
    }

	protected void fireActionPerformed(ActionEvent e) {
        if (actionListeners != null) {
            // The current reference is taken without locking; since the vector is never changed in
            // place, its size and elements stay fixed for the whole loop.
            Vector listeners = actionListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ActionListener)listeners.elementAt(i)).actionPerformed(e);
            }
        }
    }
}

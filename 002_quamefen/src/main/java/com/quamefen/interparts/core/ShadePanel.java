/*
 * A container that holds one content component and can collapse it to a thin strip and expand it
 * again. The panel itself only ever has one child in its centre: either shadePanel, which carries
 * the content and the collapse button, or unshadeTrigger, which stands in for it while collapsed.
 * addImpl routes every other added component into shadePanel, and actionPerformed turns button
 * clicks into setShaded. While collapsed, getPreferredSize reports the strip size, so the parent's
 * layout shrinks the panel. setShadeTriggerOrientation moves the collapse button into a row beside
 * the label on a chosen side.
 */
package com.quamefen.interparts.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 This panel takes one component and can be rolled up either horizontally or vertically by the user.
 You can add a text label which is shown beside the shade trigger button
 once a trigger orientation has been set.
 */


public class ShadePanel extends Panel implements ActionListener, MouseMotionListener, MouseListener {

    /**
     * shaded is true while unshadeTrigger replaces shadePanel; guiControl tracks whether the user
     * may toggle the panel through the buttons.
     */
    boolean shaded = false, componentBuilt = false, guiControl = true;

    /**
     * Thickness in pixels of the collapsed strip, applied by getPreferredSize across the direction
     * chosen by shadeHorizontal.
     */
    public int shadedSize = 8;

    public boolean shadeHorizontal = false;

    /**
     * Holds a BorderLayout side constant; its initial value equals BorderLayout.NORTH.
     */
    public String shadeTriggerOrientation = "North";

    public int shadeTriggerAlignment = 2;

    // only one component is allowed!
    public Component shadeComponent;

    /**
     * shadePanel carries the content in its centre and the trigger on one side; shadeTriggerPanel
     * is the label-and-button row used once an orientation has been set.
     */
    private Panel shadePanel = new Panel(), shadeTriggerPanel = new Panel();

    /**
     * shadeTrigger collapses the panel; unshadeTrigger fills the whole panel while it is collapsed
     * and expands it on click.
     */
    public BButton shadeTrigger = new BButton("x"), unshadeTrigger = new BButton();

    public Label label = new Label("", Label.LEFT);

    public ShadePanel() {
        setLayout(new BorderLayout());
        // shade trigger which is located on the panel header (shadePanel)
        shadeTrigger.addActionListener(this);
        unshadeTrigger.addActionListener(this);

        // the body of the shade panel: holds a container/panel,
        // with whose header the user can hide away the shadePanel's content
        add(shadePanel, BorderLayout.CENTER);
        // this is the trigger panel holding a label
        // and the embedded shade triggerbutton
        shadePanel.setLayout(new BorderLayout(5, 5));
        shadeTriggerPanel.setLayout(new BorderLayout(5, 5));
        // This runs the overridden setFont, which also sets the label font and relays out; label
        // already exists here because field initialisers run before the constructor body.
        this.setFont(new Font("SansSerif", Font.BOLD, 12));
        shadePanel.add(shadeTrigger, shadeTriggerOrientation);
        // Only the collapsed-state button gets mouse listeners, so the hand cursor appears only
        // while the pointer is over the collapsed strip.
        unshadeTrigger.addMouseMotionListener(this);
        unshadeTrigger.addMouseListener(this);
    }

    /**
     * Only shadePanel and unshadeTrigger become direct children. Every other component, whatever
     * constraint or index is passed, goes into the centre of shadePanel and is kept as
     * shadeComponent, replacing the reference to any earlier one.
     */
    public void addImpl(Component c, Object constr, int idx) {
        if ((c == shadePanel) || (c == unshadeTrigger))
            super.addImpl(c, constr, idx);
        else {
            // any other component added from outside is the content to hide,
            // it goes into the shadePanel
            shadeComponent = c;
            shadePanel.add(shadeComponent, BorderLayout.CENTER);
            // this one gets called by the super.addImpl(..) normally
            // so we will call it manually
            shadePanel.validate();
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == shadeTrigger)
            setShaded(true);
        else if (e.getSource() == unshadeTrigger) {
            // The hand cursor set in mouseMoved is cleared before unshadeTrigger is removed, so it
            // does not stay on the expanded panel.
            setCursor(Cursor.getDefaultCursor());
            setShaded(false);
        }
    }

    public void setShaded(boolean shade) {
        // Returns early only for a repeated collapse; a call with false always swaps
        // unshadeTrigger out and shadePanel back in.
        if (shade & shaded)
            return;
        if (shade) {
            remove(shadePanel);
            add(unshadeTrigger, BorderLayout.CENTER);
            shaded = true;
        } else {
            remove(unshadeTrigger);
            add(shadePanel, BorderLayout.CENTER);
            shaded = false;
        }
        // The parent is validated so that it asks getPreferredSize again and gives the panel its
        // collapsed or full size; without a parent, only this panel relays out.
        if (getParent() != null)
            getParent().validate();
        else
            this.validate();
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        this.repaint();
    }

    public Dimension getPreferredSize() {
        // While collapsed, the panel keeps its current length along one axis and shrinks to
        // shadedSize across it: with shadeHorizontal false, shadedSize 8 and a current size of
        // 200x300, the preferred size is 8x300.
        if (shaded) {
            if (shadeHorizontal)
                return new Dimension(getSize().width, shadedSize);
            else
                return new Dimension(shadedSize, getSize().height);
        } else {
            return super.getPreferredSize();
        }
    }

    /**
     * Switching this off hides the collapse button and disables the expand button, so only
     * setShaded can change the state.
     */
    public void setGUIControl(boolean _guiControl) {
        if (guiControl != _guiControl) {
            guiControl = _guiControl;
            unshadeTrigger.setEnabled(_guiControl);
            shadeTrigger.setVisible(_guiControl);
        }
    }

    public void setShadeDirection(String dir) {
        // The test is case-sensitive: "horizontal" selects a horizontal shade, while "Horizontal"
        // or any other text selects vertical; the flag flips only when it differs.
        if (shadeHorizontal != dir.startsWith("h")) {
            shadeHorizontal = !shadeHorizontal;
            this.validate();
        }
    }

    public void setLabel(String lab) {
        label.setText(lab);
        // Invalidating first makes validate recompute the layout for the new text width.
        this.invalidate();
        this.validate();
    }

    public void setShadeTriggerOrientation(String orientation) {
        String before = shadeTriggerOrientation;
        // Only the lowercase names north, east, west and south are recognised; anything else
        // leaves the orientation unchanged.
        if (orientation.equals("north"))
            shadeTriggerOrientation = BorderLayout.NORTH;
        else if (orientation.equals("east"))
            shadeTriggerOrientation = BorderLayout.EAST;
        else if (orientation.equals("west"))
            shadeTriggerOrientation = BorderLayout.WEST;
        else if (orientation.equals("south"))
            shadeTriggerOrientation = BorderLayout.SOUTH;

        // Nothing moves unless the side changes, so passing "north" while the initial value still
        // holds leaves the trigger in place and does not show the label.
        if (!shadeTriggerOrientation.equals(before)) {
            shadePanel.remove(shadeTrigger);
            // The trigger leaves shadePanel and joins the label in one row, with the label in the
            // centre and the button on its right; adding that row again under a new side moves it
            // there.
            this.shadeTriggerPanel.add(this.label, BorderLayout.CENTER);
            this.shadeTriggerPanel.add(shadeTrigger, BorderLayout.EAST);
            this.shadePanel.add(shadeTriggerPanel, shadeTriggerOrientation);
            this.invalidate();
            this.validate();
        }
    }

    public void setFont(Font f) {
        super.setFont(f);
        // The label gets the same font, and setLabel relays out for the new text metrics.
        label.setFont(f);
        setLabel(label.getText());
        this.repaint();
    }

    public void setShadedSize(int width) {
        shadedSize = width;
        // Lays out only while collapsed; the parent picks up the new preferred size the next time
        // it validates.
        if (shaded)
            this.doLayout();
    }

    public void mouseMoved(MouseEvent e) {
        try {
            // The cursor is set only when it is not already the hand cursor, which avoids a set on
            // every motion event.
            if (this.getCursor().getType() != Cursor.HAND_CURSOR)
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } catch (Exception ex) {
        }
    }

    public void mouseExited(MouseEvent e) {
        // Restores the normal cursor when the pointer leaves unshadeTrigger.
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * The remaining handlers are required by MouseListener and MouseMotionListener and do nothing.
     */
    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mouseDragged(MouseEvent e) {

    }
}

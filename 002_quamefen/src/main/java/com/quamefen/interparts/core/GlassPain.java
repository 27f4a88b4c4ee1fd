/*
 * Turns a component subtree into one mouse surface: it listens for mouse and mouse-motion events
 * on the root and every descendant, rewrites each event into root coordinates, and forwards click,
 * press, release, enter and exit to one listener and drag and move to another. Container listeners
 * on every container keep the subscription current by hooking children added later and unhooking
 * removed ones recursively. create builds an instance whose only references are these listener
 * registrations.
 */
package com.quamefen.interparts.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Captures mouse events of a component and all its descendants and
 * forwards them, in the root component's coordinates, to the callbacks.
 */
public class GlassPain implements ContainerListener,
        MouseListener,
        MouseMotionListener {

    protected Component root;
    protected MouseListener callback;
    protected MouseMotionListener callback1;
    /**
     * When true, events are shifted in place and keep the child as their source; otherwise a new
     * event with root as source is built.
     */
    private boolean speedhack = false;

    /**
     * Registers on root and all its descendants; captured MouseEvents are
     * passed to the given MouseListener and MouseMotionListener.
     */
    protected GlassPain(Component root,
            MouseListener callback,
            MouseMotionListener callback1) {
        this.root = root;
        this.callback = callback;
        this.callback1 = callback1;
        addObservable(root);
    }

    public static void create(Component root,
            MouseListener callback,
            MouseMotionListener callback1,
            boolean speedhack) {
        GlassPain p = new GlassPain(root, callback, callback1);
        // speedhack is read only when events arrive, so setting it after the constructor has
        // registered the listeners still applies to every event.
        p.speedhack = speedhack;
    }

    public void mouseClicked(MouseEvent e) {
        callback.mouseClicked(translateMouseEvent(e));
    }

    public void mousePressed(MouseEvent e) {
        callback.mousePressed(translateMouseEvent(e));
    }

    public void mouseReleased(MouseEvent e) {
        callback.mouseReleased(translateMouseEvent(e));
    }

    public void mouseEntered(MouseEvent e) {
        callback.mouseEntered(translateMouseEvent(e));
    }

    public void mouseExited(MouseEvent e) {
        callback.mouseExited(translateMouseEvent(e));
    }

    public void mouseDragged(MouseEvent e) {
        callback1.mouseDragged(translateMouseEvent(e));
    }

    public void mouseMoved(MouseEvent e) {
        callback1.mouseMoved(translateMouseEvent(e));
    }

    /**
     * Translates the event into root's coordinates. With speedhack the
     * original event is modified in place instead of creating a new one.
     */
    private MouseEvent translateMouseEvent(MouseEvent src) {

        // The offset is the child's screen position minus root's: root at (100, 50) and child at
        // (130, 70) give dx 30, dy 20, so a click at (5, 5) in the child reaches the callback at
        // (35, 25). Both components must be showing, as getLocationOnScreen requires; events from
        // root itself get a zero offset.
        Point p1 = root.getLocationOnScreen();
        Point p2 = src.getComponent().getLocationOnScreen();
        int dx = p2.x - p1.x;
        int dy = p2.y - p1.y;
        if (speedhack) {
            src.translatePoint(dx, dy);
            return src;
        } else {
            Point p3 = src.getPoint();
            p3.translate(dx, dy);
            return new MouseEvent(root, src.getID(), src.getWhen(),
                    src.getModifiers(), p3.x, p3.y,
                    src.getClickCount(), src.isPopupTrigger(), src.getButton());
        }

    }

    // Signals that a component was added to the container.
    public void componentAdded(ContainerEvent e) {
        // A newly added child and its whole subtree start forwarding events too.
        addObservable(e.getChild());
    }

    // Signals that a component was removed from the container.
    public void componentRemoved(ContainerEvent e) {
        removeObservable(e.getChild());
    }

    protected void addObservable(Component c) {
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
        // Containers also get this as ContainerListener, and the recursion covers every existing
        // descendant.
        if (c instanceof Container) {
            Container con = (Container) c;
            con.addContainerListener(this);
            Component[] children = con.getComponents();
            for (int i = 0; i < children.length; i++) {
                addObservable(children[i]);
            }
        }
    }

    protected void removeObservable(Component c) {
        // Mirrors addObservable, detaching from the component and every descendant so removed
        // subtrees stop forwarding events.
        c.removeMouseListener(this);
        c.removeMouseMotionListener(this);
        if (c instanceof Container) {
            Container con = (Container) c;
            con.removeContainerListener(this);
            Component[] children = con.getComponents();
            for (int i = 0; i < children.length; i++) {
                removeObservable(children[i]);
            }
        }
    }
}

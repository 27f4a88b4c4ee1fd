/*
 * Tabbed panel: each component added becomes a named card in a CardLayout, with a clickable
 * BCardLabel in a row above the cards. A card is shown when its label is clicked, when
 * setVisibleCard names it, or when a tree selection picks a node whose data type is "device". The
 * names vector, the labels in buttonPanel and the cards in cardPanel are appended together in
 * addImpl, so index i in each refers to the same card. A name asked for before its card exists is
 * kept and shown once that card is added.
 */
package com.quamefen.interparts.core;

import com.quamefen.interparts.imageview.ImageView;
import com.quamefen.interparts.tree.TreeNode;
import com.quamefen.interparts.tree.TreeSelection;
import com.quamefen.interparts.tree.TreeSelectionEvent;
import com.quamefen.interparts.tree.TreeSelectionObserver;
import com.quamefen.interparts.tree.TreeUserObject;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Vector;

public class CardPane extends Panel implements ActionListener, TreeSelectionObserver {

    /**
     * Counts cards added; a count of 1 is how addImpl recognises the first card.
     */
    private int componentsAdded = 0;
    private Panel cardPanel = new Panel();
    private Panel buttonPanel = new Panel();
    private Panel topPanel = new Panel();
    private CardLayout cardLayout = new CardLayout();

    private Manager manager;

    // The currently selected card label.
    private BCardLabel selectedLabel;

    // The names of the cards.
    private Vector names = new Vector(10,5);

    // Aspects of a single tab.
    Color lineColor = Color.black;
    Color selectedBgColor = Color.white;
    Color selectedFontColor = Color.blue;
    Font selectedFont = null;
    Color shadedBgColor = Color.lightGray;
    Color shadedFontColor = Color.black;
    Font shadedFont = null;

    // Padding of the labels.
    int labelXPadding = 4;
    int labelYPadding = 4;

    /**
     * Lets setLabelsVisible skip repeated calls, so topPanel is never added twice or removed when
     * absent.
     */
    boolean labelsShowing = true;

    /**
     * Holds one pending card name; a later setVisibleCard call for another missing name replaces
     * it.
     */
    String displayCardWhenVisible = null;

    public CardPane(Manager m) {
        manager = m;
        // Add top "button" panel and card panel.
        setLayout(new BorderLayout(0, 4));
        add(cardPanel, BorderLayout.CENTER);
        add(topPanel, BorderLayout.NORTH);

        cardPanel.setLayout(cardLayout);
        topPanel.setLayout(new BorderLayout());
        // A label with a null name fills the row to the right of the card labels; it gets no
        // action listener.
        topPanel.add(new BCardLabel(this, null), BorderLayout.CENTER);
        topPanel.add(buttonPanel, BorderLayout.WEST);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    }

    /**
     * Every add overload ends here, so the pane's own panels, including topPanel re-added by
     * setLabelsVisible, go to the panel itself, and any other component becomes a card named by
     * getName; CardLayout.show and names.indexOf need these names to differ.
     */
    public void addImpl(Component c, Object constr, int idx) {
        if(c == cardPanel || c == topPanel)
            super.addImpl(c, constr, idx);
        else {
            String name = c.getName();
            names.addElement(name);
            try {
                cardPanel.add(c, name);
            } catch(Exception e) {
                e.printStackTrace();
            }
            BCardLabel b = new BCardLabel(this, name);
            b.addActionListener(this);
            buttonPanel.add(b);
            ++componentsAdded;

            // Show a card requested before it was added, otherwise the first card.
            if(displayCardWhenVisible != null) {
                if(displayCardWhenVisible.equals(name)) {
                    displayCardWhenVisible = null;
                    showCard(name, b);
                } else
                    b.shaded = true;
            } else if(componentsAdded != 1)
                b.shaded = true;
            else
                showCard(name, b);
        }
    }

    // called by card labels when clicked.
    public void actionPerformed(ActionEvent e) {
        // Clicking the label that is already selected does nothing.
        if(e.getSource() == selectedLabel)
            return;
        // The event's action command is used as the name of the card to show.
        showCard(e.getActionCommand(), (BCardLabel)e.getSource());
    }

    /** change the visible card to the named card.  If it has not been added
      * yet, it is shown as soon as it is added. */
    public void setVisibleCard(String name) {
        int idx = names.indexOf(name);
        if(idx != -1)
            showCard(name, (BCardLabel)buttonPanel.getComponent(idx));
        else
            displayCardWhenVisible = name;
    }

    /**
     * Shows the named card, then unshades only lab and records it as selectedLabel; every other
     * label is shaded, and all are repainted. If lab is not in buttonPanel, every label ends up
     * shaded and selectedLabel keeps its old value.
     */
    private void showCard(String name, BCardLabel lab) {
        cardLayout.show(cardPanel, name);

        // Change font, etc. accordingly.
        for(int i = 0; i < buttonPanel.getComponentCount(); ++i) {
            BCardLabel tmp = (BCardLabel)buttonPanel.getComponent(i);
            if(tmp == lab) {
                selectedLabel = tmp;
                tmp.shaded = false;
            } else
                tmp.shaded = true;
            tmp.repaint();
        }
    }

    /** Set/configure the label aspects.
     */
    public void setLineColor(Color c) { lineColor = c;
            // Each setter stores its value and then invalidates and validates the pane so the
            // layout is redone.
            invalidate(); validate(); }
    public void setSelectedBgColor(Color c) { selectedBgColor = c;
            invalidate(); validate(); }
    public void setSelectedFontColor(Color c) { selectedFontColor = c;
            invalidate(); validate(); }
    public void setSelectedFont(Font f) { selectedFont = f;
            invalidate(); validate(); }
    public void setShadedBgColor(Color c) { shadedBgColor = c;
            invalidate(); validate(); }
    public void setShadedFontColor(Color c) { shadedFontColor = c;
            invalidate(); validate(); }
    public void setShadedFont(Font f) { shadedFont = f; invalidate(); validate(); }
    public void setLabelXPadding(int p) { labelXPadding = p;
            invalidate(); validate(); }
    public void setLabelYPadding(int p) { labelYPadding = p;
            invalidate(); validate(); }

    public void setLabelsVisible(boolean showLabels) {
        if(labelsShowing == showLabels)
            return;
        labelsShowing = showLabels;
        if(showLabels)
            add(topPanel, BorderLayout.NORTH);
        else
            remove(topPanel);
        invalidate();
        validate();
    }

    /** TreeSelection has changed, switch to image view when a device is selected.
      */
    public void update(Observable o, Object arg) {
       if(o instanceof TreeSelection){
            String language = manager.getCurrentDataLanguage();
            String country = manager.getCurrentDataCountry();

            TreeSelectionEvent e = (TreeSelectionEvent)arg;
            String eventType = e.getType();

            // Activate ImageView
            if(eventType.equals("nodes selected")){

                TreeNode treeNode = (TreeNode) e.getNodes().elementAt(0);
                TreeUserObject userObject = treeNode.getUserObject();

                if(userObject.getDataType(language, country).equals("device")) {
                    showImageView();
                }
            }
        }
    }

    /**
     * Looks through the cards from last to first and shows the first one that is an ImageView or
     * directly holds one; deeper nesting is not searched. Example: cards [Table, Panel holding an
     * ImageView] give i = 1, and that index also picks the name and the label.
     */
    private void showImageView() {
        Component[] cs = cardPanel.getComponents();
        for(int i = cs.length-1; i >= 0; --i) {
            Component c = cs[i];
            if(c instanceof ImageView) {
                showCard((String)names.elementAt(i), (BCardLabel)buttonPanel.getComponent(i));
                return;
            } else if(c instanceof Container) {
                Container co = (Container)c;
                Component[] cs2 = co.getComponents();
                for(int j = cs2.length-1; j >= 0; --j) {
                    Component cc = cs2[j];
                    if(cc instanceof ImageView) {
                        showCard((String)names.elementAt(i), (BCardLabel)buttonPanel.getComponent(i));
                        return;
                    }
                }
            }
        }
    }
}

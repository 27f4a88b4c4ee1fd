/*
 * Turns user actions on a bar into TableFilterEvents. The bar holds a filter text field, a Search
 * button and a Show All button on the left, and a close button on the right. actionPerformed
 * decides the event kind, and fireEvent passes the event synchronously to every registered
 * Observer in registration order, with the private observable as the update source. Show All is
 * enabled only after a filter was sent, and is disabled again by showing all, by searching with
 * empty text or by newItemList. init, or setIconDir, must come before start, which loads the close
 * icon from iconDir.
 */
package com.quamefen.interparts.table;

import com.quamefen.interparts.core.BButton;
import com.quamefen.interparts.core.Manager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

public class TableFilter extends Container implements ActionListener
{
    private TextField textFieldFilter;

    private BButton buttonLocalSearch;

    private BButton buttonRevert;

    private BButton xButton;

    /**
     * getPreferredSize returns a zero size while this is true.
     */
    private boolean folded = false;

    private boolean filterWidened = false;

    private Panel leftPanel, rightPanel, centerPanel;

    /**
     * Registration order is notification order, and an observer added twice is notified twice.
     */
    private Vector observers = new Vector(3, 2);

    private TableFilterObservable observable = new TableFilterObservable();

    private Manager manager;

    private URL iconDir;

    /**
     * Passed unchanged in every filter event; it is not split or checked here.
     */
    String filterColumns = null;

    public TableFilter(Manager manager, String filterColumns)
    {
        this.manager = manager;
        this.filterColumns = filterColumns;
        setLayout(new BorderLayout());

        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(FlowLayout.LEFT);
        flowLayout1.setVgap(0);
        leftPanel = new Panel(flowLayout1);

        textFieldFilter = new TextField(16);
        // TextField fires an action on Enter, so pressing Enter takes the same path as the Search
        // button.
        textFieldFilter.addActionListener(this);
        buttonLocalSearch = new BButton();
        buttonLocalSearch.setLabel(manager.getLocalisedString("FilterComponent.search"));
        buttonLocalSearch.addActionListener(this);
        buttonRevert = new BButton();
        // Starts disabled because no filter has been applied yet.
        buttonRevert.setEnabled(false);
        buttonRevert.setLabel(manager.getLocalisedString("FilterComponent.showAll"));
        buttonRevert.addActionListener(this);

        leftPanel.add(textFieldFilter);
        leftPanel.add(buttonLocalSearch);
        leftPanel.add(buttonRevert);

        add(leftPanel, BorderLayout.WEST);

        centerPanel = new Panel();
        add(centerPanel, BorderLayout.CENTER);

        rightPanel = new Panel(new BorderLayout());
        xButton = new BButton();
        xButton.setNoBorder(true);
        xButton.addActionListener(this);
        rightPanel.add(xButton, BorderLayout.NORTH);
        add(rightPanel, BorderLayout.EAST);

    }

    public void changeGUILanguage()
    {
        buttonLocalSearch.setLabel(manager.getLocalisedString("FilterComponent.search"));
        buttonRevert.setLabel(manager.getLocalisedString("FilterComponent.showAll"));
        validate();
    }

    public void setIconDir(URL iconDir)
    {
        this.iconDir = iconDir;
    }

    /* == Applet-Methods ==== */
    public void init()
    {
        if (iconDir == null)
        {
            try
            {
                // Default icon location, relative to the document base. A malformed URL leaves
                // iconDir null.
                iconDir = new URL(manager.getDocumentBase(), "custom/images/");
            }
            catch (MalformedURLException mue)
            {}
        }

    }

    public void stop()
    {
    }

    public void destroy()
    {
    }

    public void start()
    {
        String closeIcon = "close.gif";
        xButton.setIcons(iconDir, closeIcon, closeIcon, closeIcon, null);
        // The first call widens the field by one more column.
        if (!filterWidened)
        {
            textFieldFilter.setColumns(textFieldFilter.getColumns() + 1);
            filterWidened = true;
        }
    }

    public void repaint()
    {
        try
        {
            leftPanel.repaint();
            centerPanel.repaint();
            rightPanel.repaint();
            buttonLocalSearch.repaint();
            buttonRevert.repaint();
            xButton.repaint();
        }
        catch (Exception ex)
        {
            System.out.println("error at repainting the filter components");
        }
        finally
        {
            // super.repaint runs even when a child repaint throws; that exception is only logged.
            super.repaint();
        }
    }

    /**
     * Sets the names of the columns to filter.
     * 
     * @param columnNames
     *            the column names
     */
    public void setFilterColumns(String columnNames)
    {
        filterColumns = columnNames;
    }

    /**
     * Add an observer who can handle TableFilterEvents.
     * 
     * @param o
     *            Observer
     */
    public void addObserver(Observer o)
    {
        observers.addElement(o);
    }

    /**
     * Sends the event to all observers.
     * 
     * @param tfe
     *            the event
     */
    private void fireEvent(TableFilterEvent tfe)
    {
        // Observers run on the caller's thread, one after another. An exception in one stops the
        // remaining notifications.
        Enumeration enumer = observers.elements();
        while (enumer.hasMoreElements())
        {
            ((Observer) enumer.nextElement()).update(observable, tfe);
        }
    }

    /**
     * Handles the close button, the show-all button and the search.
     * 
     * @param e
     *            the action event
     */
    public void actionPerformed(ActionEvent e)
    {
        if (xButton == e.getSource())
        {
            // Before hiding, the close button receives a synthetic mouse-exited event with zero
            // coordinates and no modifiers.
            xButton.dispatchEvent(new MouseEvent((Component) e.getSource(),
                    MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));
            setFolded(true);
            return;
        }

        if (buttonRevert == e.getSource())
        {
            // Show All sends a SHOW_ALL event, disables itself, and returns focus to the text
            // field with its text selected.
            fireEvent(new TableFilterEvent());
            buttonRevert.setEnabled(false);
            textFieldFilter.requestFocus();
            textFieldFilter.selectAll();
        }
        else if (textFieldFilter.getText().equals(""))
        {
            // Empty text counts as show all, so Search or Enter with no text clears the filter.
            fireEvent(new TableFilterEvent());
            buttonRevert.setEnabled(false);
        }
        else
        {
            Hashtable validColumns = new Hashtable();

            // The text is passed exactly as typed, together with the configured column names.
            fireEvent(new TableFilterEvent(filterColumns, textFieldFilter.getText()));
            buttonRevert.setEnabled(true);
        }

    }

    /**
     * @return The folded value
     */
    public boolean isFolded()
    {
        return folded;
    }

    /**
     * Notifies the observers to hide or show the filter.
     * 
     * @param fold
     *            true to hide the filter
     */
    public void setFolded(boolean fold)
    {
        // Only notifies. Observers carry out the hiding or showing, and the folded flag is not
        // changed here.
        fireEvent(new TableFilterEvent(fold ? TableFilterEvent.HIDE_FILTER
                : TableFilterEvent.SHOW_FILTER));
    }

    /**
     * @return The preferredSize value
     */
    public Dimension getPreferredSize()
    {
        return folded ? (new Dimension(0, 0)) : super.getPreferredSize();
    }

    /**
     * @param c
     *            The new background value
     */
    public void setBackground(Color c)
    {
        // The side panels, the centre panel and the close button follow this colour. The Search
        // and Show All buttons keep their own colour, set through setButtonBGColor.
        super.setBackground(c);
        centerPanel.setBackground(c);
        leftPanel.setBackground(c);
        rightPanel.setBackground(c);
        xButton.setBackground(c);
    }

    public void setHoverBGColor(Color hoverColor)
    {
        buttonRevert.setHoverBGColor(hoverColor);
        xButton.setHoverBGColor(hoverColor);
        buttonLocalSearch.setHoverBGColor(hoverColor);
    }

    public void setHoverFGColor(Color hoverColor)
    {
        buttonRevert.setHoverFGColor(hoverColor);
        xButton.setHoverFGColor(hoverColor);
        buttonLocalSearch.setHoverFGColor(hoverColor);
    }

    public void setUnderlineOnHover(boolean underline)
    {
        buttonRevert.setUnderlineOnHover(underline);
        xButton.setUnderlineOnHover(underline);
        buttonLocalSearch.setUnderlineOnHover(underline);
    }

    /**
     * @param color
     *            BG color for the buttons
     */
    public void setButtonBGColor(Color color)
    {
        buttonRevert.setBackground(color);
        buttonLocalSearch.setBackground(color);
    }

    /**
     * @param color
     *            FG color for the buttons
     */
    public void setButtonFGColor(Color color)
    {
        buttonRevert.setForeground(color);
        buttonLocalSearch.setForeground(color);
    }

    /**
     * @param color
     *            border color for the buttons
     */
    public void setButtonBorderColor(Color color)
    {
        buttonRevert.setBorderColor(color);
        buttonLocalSearch.setBorderColor(color);
    }

    /**
     * notification of a new table-content
     */
    public void newItemList()
    {
        // the content of the table was changed
        buttonRevert.setEnabled(false);
    }

}

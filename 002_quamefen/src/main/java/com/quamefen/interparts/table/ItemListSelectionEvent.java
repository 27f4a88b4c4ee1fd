/*
 * Carries the details of one selection in the item list: the items, the clicked column, and
 * whether it was a deselection, a double click or an exclusive rather than additive selection, and
 * whether the table should center it. Every field is set once by the single constructor and only
 * read afterwards, so the field defaults never remain in effect.
 */
package com.quamefen.interparts.table;

import java.util.Vector;

/**
 *
 * Event describing a selection of items in the item list.
 *
 */
public class ItemListSelectionEvent {

    /**
     * The Vector handed to the constructor, kept as is.
     */
    private Vector selectedItems;
    private String clickedColumn;
    //doubleclick (defaulted to false)
    private boolean dblClick = false;
    //exclusive or cumulative selection
    private boolean exclusive = false;
    //center selection or not
    private boolean centerSelection = true;
    //Is a selection deselection or not.
    private boolean deselect = false;

    /**
     * Creates an ItemListSelectionEvent.
     * @param deselect is a deselection or not
     * @param selectedItems vector of selected items.
     * @param clickedColumn title of clicked column
     * @param dblClick is a doubleclick or not
     * @param exclusive exclusive selection or additive
     * @param centerSelection scrolls to center selected items
     */
    public ItemListSelectionEvent(boolean deselect, Vector selectedItems, String clickedColumn,  boolean dblClick, boolean exclusive, boolean centerSelection) {
        // Argument order runs deselect, items, column, double click, exclusive, center, and
        // differs from the field order, so callers must match it.
        this.deselect = deselect;
        this.selectedItems = selectedItems;
        this.clickedColumn = clickedColumn;
        this.dblClick = dblClick;
        this.exclusive = exclusive;
        this.centerSelection = centerSelection;
    }

    /**
     * True, when double-Click happend
     * @return true, when double-Click happend
     */
    public boolean isDoubleClick() {
        return dblClick;
    }

    /**
     * True, when deselection
     * @return true, when deselection
     */
    public boolean isDeselection() {
        return deselect;
    }

    /**
     * True, when Exclusive Selection happened!
     * @return true, when exclusive selection
     */
    public boolean isExclusive() {
        return exclusive;
    }

    /**
     * True, when selection should be centered in visible rect. of table!
     * @return true, when selection should be centered in visible rect. of table!
     */
    public boolean centerSelection() {
        return centerSelection;
    }

    /**
     * Returns the vector of selected items
     * @return Vector of Items
     */
    public Vector getSelectedItems() {
        // Returns the stored Vector itself, so a change made through it is seen by every holder of
        // this event.
        return selectedItems;
    }

    /**
     * Returns the name of the clicked column, as given on creation.
     * @return the name of the clicked column
     */
    public String getClickedColumnName() {
        return clickedColumn;
    }
}

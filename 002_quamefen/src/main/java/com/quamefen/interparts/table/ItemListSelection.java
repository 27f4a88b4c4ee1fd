/*
 * Keeps the set of selected items in insertion order with no duplicates, and marks itself changed
 * whenever the set changes. It only sets the changed flag; observers hear of a change when a
 * caller invokes notifyObservers. sc lets a caller mark the selection changed without altering it.
 */
package com.quamefen.interparts.table;

import java.util.Observable;
import java.util.Vector;

public class ItemListSelection extends Observable {
    /**
     * Membership is tested with equals, through contains and indexOf.
     */
    Vector items = new Vector(10);

    /**
     * Returns an iterator over the vector of selected items.
     * @return iterator of all items (Items) in the vector
     */
    public ItemIterator itemIterator() {
        return new ItemIterator(items.elements());
    }

    /**
     * Adds an item to the vector.
     * <p>
     * If item is already in the list, nothing happens.
     * @param item item to add to the vector
     */
    public void addItem(Item item) {
        //only add, if element is not already in list!
        if (!items.contains(item)) {
            items.addElement(item);
            setChanged();
        }
    }

    /**
     * Removes an item from the vector.
     * <p>
     * Item does not have to be in list.
     * @param item item to remove from the vector
     */
    public void removeItem(Item item) {
        int idx = items.indexOf(item);
        if (idx != -1) {
            // Only one match can exist, because addItem refuses duplicates.
            items.removeElementAt(idx);
            setChanged();
        }
    }

    /**
     * Clears the list from all stored items.
     */
    public void clear() {
        items.removeAllElements();
        // Marks a change even when the selection was already empty.
        setChanged();
    }

    /**
     * Sets changed flag for observable object.
     */
    public void sc() {
        // Exposes the protected setChanged of Observable to callers.
        setChanged();
    }

    /**
     * Checks, if item is part of vector.
     * @param item item to check
     * @return true, if item is in vector, else false
     */
    public boolean containsItem(Item item) {
        return items.contains(item);
    }

    /**
     * Returns number of items stored in vector.
     * @return number of items stored in vector
     */
    public int size() {
        return items.size();
    }

    /**
     * Returns true, if no items are stored in vector.
     * @return true, if no items are stored in vector, else false
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }
}

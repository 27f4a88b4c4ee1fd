/*
 * Wraps an Enumeration in hasNext and next calls; nextItem casts each element to Item.
 */
package com.quamefen.interparts.table;

import java.util.Enumeration;

public class ItemIterator {
	private Enumeration elements;

	public ItemIterator(Enumeration elements) {
		this.elements = elements;
	}

	public boolean hasNext() {
		return elements.hasMoreElements();
	}

	public Object next() {
		return elements.nextElement();
	}

	/**
	 * Throws ClassCastException for an element that is not an Item, and like next fails once the
	 * enumeration is exhausted.
	 */
	public Item nextItem() {
		return (Item) elements.nextElement();
	}
}

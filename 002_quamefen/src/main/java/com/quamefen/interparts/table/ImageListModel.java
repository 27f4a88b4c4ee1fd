/*
 * Observable model of the hotspot drawings of a list. It keeps drawings in a Hashtable by id, a
 * Vector giving their display order, and a current and a default id. Every change reaches
 * observers as an ImageListModelEvent: startItemListParsing and finishedItemListParsing bracket
 * loading, and addDrawing reports each new drawing. setCurrent, reached through next, prev, main
 * and label navigation, reports a changed selection.
 */
package com.quamefen.interparts.table;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Vector;

/**
 * This class is the model for a list of ubigraph hotspot images.
 */
public class ImageListModel extends Observable {
	/**
	 * Holds each key of drawings once, in insertion order until sortByLabels reorders it.
	 */
	private Vector sortedIDs = new Vector(6, 3);
	private Hashtable drawings = new Hashtable(10);
	private String currentID;
	/**
	 * The first drawing added becomes the default; only clearList resets it.
	 */
	private String defaultID = null;

	/**
	 * Add the given drawing w/o changing the current selection.
	 * 
	 * @param drawing the drawing to be added
	 */
	public void addDrawing(Drawing drawing) {
		String drawingID = drawing.getDrawingID();
		// A duplicate id is ignored with no event, and the first drawing with that id is kept.
		if (!drawings.containsKey(drawingID)) {
			drawings.put(drawingID, drawing);
			sortedIDs.addElement(drawingID);
			if (defaultID == null) {
				defaultID = drawingID;
			}
			setChanged();
			notifyObservers(
				new ImageListModelEvent(ImageListModelEvent.DRAWING_ADDED, drawing));
		}
	}

	/**
	 * Cause the sorted list to represent labels in the given language and
	 * country sorted by name.
	 * 
	 * @param lang the language identifyier
	 * @param country the country identifyier
	 */
	public void sortByLabels(String lang, String country) {
		// An insertion sort: each label goes after every label less than or equal to it. Labels B,
		// A, C arriving in that order give A, B, C, with the ids moved in step. Every drawing
		// needs an anchor for the locale, and no event is fired.
		Vector labels = new Vector(6, 3);
		sortedIDs.removeAllElements();

		Drawing cur;
		String curLabel;
		for (Enumeration e = drawings.elements(); e.hasMoreElements();) {
			cur = (Drawing) e.nextElement();
			curLabel = cur.getA(lang, country).getLabel();
			int i = labels.size();
			while (i > 0 && curLabel.compareTo((String) labels.elementAt(i - 1)) < 0) {
				--i;
			}
			labels.insertElementAt(curLabel, i);
			sortedIDs.insertElementAt(cur.getDrawingID(), i);
		}
	}

	/**
	 * This method fires model changed and notifys all observers that the item 
	 * db parsing is complete.
	 * @category xml2component interface
	 */
	public void finishedItemListParsing() {
		setChanged();
		notifyObservers(new ImageListModelEvent(ImageListModelEvent.FINISHED_ADDING));
		// When nothing was added, observers receive NO_IMAGE right after FINISHED_ADDING.
		if (drawings.size() == 0) {
			setChanged();
			notifyObservers(new ImageListModelEvent(ImageListModelEvent.NO_IMAGE));
		}
	}

	/**
	 * This method fires model changed and notifys all observers that the item
	 * db parsing begins.
	 * @category xml2component interface
	 */
	public void startItemListParsing() {
		setChanged();
		notifyObservers(new ImageListModelEvent(ImageListModelEvent.LOADING_IMAGE));
	}

	/**
	 * Return the Drawing object for the given drawingID.
	 *
	 * @param id the id of the wanted drawing
	 * @return the Drawing object or null if id not found
	 */
	public Drawing getDrawing(String id) {
		return (Drawing) drawings.get(id);
	}

	/**
	 * Return a String enumeration to access all Drawing IDs in their current
	 * sort order.
	 * 
	 * @return an enumeration of all sorted drawing IDs  
	 */
	public java.util.Enumeration getSortedDrawingIDs() {
		return sortedIDs.elements();
	}

	/**
	 * Return the number of managed drawings in this ImageListModel.
	 *
	 * @return the number of managed drawings
	 */
	public int size() {
		return drawings.size();
	}

	/**
	 * Return the current Drawing object.
	 *
	 * @return the current drawing, may be null
	 */
	public Drawing getCurrentDrawing() {
		return (currentID == null) ? null : (Drawing) drawings.get(currentID);
	}

	/**
	 * Clear the internal tabe structures and fire a cleared event.
	 */
	public void clearList() {
		drawings.clear();
		sortedIDs.removeAllElements();
		currentID = null;
		defaultID = null;
		setChanged();
		notifyObservers(new ImageListModelEvent(ImageListModelEvent.CLEARED));
	}

	/**
	 * Sets the current drawing to be the next drawing in sort order.
	 */
	public synchronized void nextDrawing() {
		// With no current drawing, indexOf gives -1, so this starts at the first id. Past the end
		// it wraps: with 3 drawings and the current at 2, idx 3 becomes 0. At least one drawing
		// must exist.
		int idx = sortedIDs.indexOf(currentID) + 1;
		setCurrent(
			(Drawing) drawings.get(sortedIDs.elementAt(idx < size() ? idx : 0)));
	}

	/**
	 * Sets the current drawing to be the previous drawing in sort order.
	 */
	public synchronized void prevDrawing() {
		// From the first drawing, or with no current drawing (idx -2), this wraps to the last id.
		int idx = sortedIDs.indexOf(currentID) - 1;
		setCurrent(
			(Drawing) drawings.get(sortedIDs.elementAt((idx < 0) ? size() - 1 : idx)));
	}

	/**
	 * Sets the current Drawing to be the default drawing.
	 */
	public synchronized void mainDrawing() {
		if (this.defaultID != null) {
			setCurrent((Drawing) drawings.get(defaultID));
		}
	}

	/**
	 * Set the current drawing to be the first drawing whose label in the
	 * given language and country equals the given name.
	 * @param name the label we're looking for
	 * @param lang the language
	 * @param country the country
	 */
	public void setCurrentByLabel(String name, String lang, String country) {
		Drawing cur;
		for (Enumeration e = drawings.elements(); e.hasMoreElements();) {
			cur = (Drawing) e.nextElement();
			// Searches in Hashtable order, not sort order, and compares the label exactly.
			if (cur.getA(lang, country).getLabel().equals(name)) {
				setCurrent(cur);
				break;
			}
		}
	}

	/**
	 * Set the current drawing to be the given drawing if its id differs from
	 * the current one. Send respective ImageListModelEvents to observers of
	 * this object.
	 *
	 * @param hs the Drawing to be current
	 */
	void setCurrent(Drawing hs) {
		// Selecting the drawing that is already current does nothing and fires no event.
		if (hs != null
			&& hs.getDrawingID() != null
			&& !hs.getDrawingID().equals(currentID)) {
			this.currentID = hs.getDrawingID();
			setChanged();
			notifyObservers(
				new ImageListModelEvent(ImageListModelEvent.DRAWING_CHANGED, hs));
		}
	}
}

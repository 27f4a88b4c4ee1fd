/*
 * Carries a notification kind and an optional payload to observers of the item list model. The
 * kind is one of the shared NOTIFY_ constants, and the payload carries the exception for loading
 * and parsing errors.
 */
package com.quamefen.interparts.table;

public class ItemListModelEvent {

	/**
	 * Each constant is a separate Integer object created with new, so comparing against it works
	 * by identity as well as by equals.
	 */
	public static final Integer NOTIFY_PARTADDED = new Integer(0);
	public static final Integer NOTIFY_COMPLETED = new Integer(1);
	public static final Integer NOTIFY_BUNCHADDED = new Integer(2);
	public static final Integer NOTIFY_CLEARED = new Integer(3);
	public static final Integer NOTIFY_NEW = new Integer(4);
	public static final Integer NOTIFY_FILTERED = new Integer(5);
	public static final Integer NOTIFY_UNFILTERED = new Integer(6);
	public static final Integer NOTIFY_SORTED = new Integer(7);
	public static final Integer NOTIFY_LOADING_ERROR = new Integer(8);
	public static final Integer NOTIFY_PARSING_ERROR = new Integer(9);
	public static final Integer NOTIFY_PARSING_STARTED = new Integer(10);
	public static final Integer NOTIFY_PARSING_FINISHED = new Integer(11);

	private Object eventType = null;
	/**
	 * Null when the one-argument constructor is used.
	 */
	private Object userObject = null;

	public ItemListModelEvent(Object eventType) {
		this(eventType, null);
	}

	public ItemListModelEvent(Object eventType, Object userObject) {
		this.eventType = eventType;
		this.userObject = userObject;
	}

	public Object getEventType() {
		return this.eventType;
	}

	public Object getUserObject() {
		return this.userObject;
	}

}

/*
 * Event handed to ImageListModel observers: a type, which is one of these Integer constants, plus
 * an optional payload such as the affected Drawing.
 */
package com.quamefen.interparts.table;

public class ImageListModelEvent {
	/**
	 * ImageListModel passes these same instances, so observers may compare types by identity or by
	 * equals.
	 */
	public static final Integer DRAWING_CHANGED = new Integer(0);
	public static final Integer DRAWING_ADDED = new Integer(1);
	public static final Integer CLEARED = new Integer(2);
	public static final Integer NO_IMAGE = new Integer(3);
	public static final Integer LOADING_IMAGE = new Integer(4);
	public static final Integer FINISHED_ADDING = new Integer(5);

	private Object type;
	private Object object;

	/**
	 * The payload is null for type-only events such as CLEARED or FINISHED_ADDING.
	 */
	public ImageListModelEvent(Object type) {
		this(type, null);
	}

	public ImageListModelEvent(Object type, Object obj) {
		this.type = type;
		this.object = obj;
	}

	public Object getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}
}

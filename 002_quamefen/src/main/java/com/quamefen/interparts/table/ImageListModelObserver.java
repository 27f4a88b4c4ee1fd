/*
 * Marker type for observers of ImageListModel; it adds nothing to Observer.
 */
package com.quamefen.interparts.table;

import java.util.Observer;

public interface ImageListModelObserver extends Observer {
	// adds no methods
}

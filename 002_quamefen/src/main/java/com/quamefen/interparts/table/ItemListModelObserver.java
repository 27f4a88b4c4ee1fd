/*
 * Marker subtype of java.util.Observer that declares no methods of its own.
 */
package com.quamefen.interparts.table;

import java.util.Observer;

public interface ItemListModelObserver extends Observer {
}

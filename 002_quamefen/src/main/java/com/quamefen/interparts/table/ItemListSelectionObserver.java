package com.quamefen.interparts.table;

import java.util.Observer;

/**
 * All item selection observers should comply to this interface.
 */
public interface ItemListSelectionObserver extends Observer {
}

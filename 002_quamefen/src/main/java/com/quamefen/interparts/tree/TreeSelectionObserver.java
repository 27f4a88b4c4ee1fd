/*
 * Marker interface adding no methods to java.util.Observer.
 */
package com.quamefen.interparts.tree;

public interface TreeSelectionObserver extends java.util.Observer
{
}

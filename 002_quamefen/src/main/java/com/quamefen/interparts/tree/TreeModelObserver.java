/*
 * Marker for components that TreeModule registers as observers of its tree model.
 */
package com.quamefen.interparts.tree;

import java.util.Observer;

public interface TreeModelObserver extends Observer{}

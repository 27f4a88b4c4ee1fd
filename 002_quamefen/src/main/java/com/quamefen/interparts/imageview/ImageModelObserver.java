/*
 * Marker for ImageModel observers; it adds nothing to Observer.
 */
package com.quamefen.interparts.imageview;

import java.util.Observer;

public interface ImageModelObserver extends Observer {

}

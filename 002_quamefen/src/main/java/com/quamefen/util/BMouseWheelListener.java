package com.quamefen.util;

import java.awt.Point;

/**
 * Receives mouse wheel turns without depending on java.awt.event.MouseWheelListener, which
 * Toolbox.setupMouseWheelSupport connects through MouseWheelAdapter where the JVM has it.
 */
public interface BMouseWheelListener {

	/**
	 * @param point where the mouse is
	 * @param clicks the wheel rotation, negative upwards
	 */
	void mouseWheelMoved(Point point, int clicks);
}

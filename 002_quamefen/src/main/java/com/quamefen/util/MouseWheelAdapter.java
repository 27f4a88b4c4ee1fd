package com.quamefen.util;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Forwards java.awt mouse wheel events to a BMouseWheelListener (loaded by name in Toolbox).
 */
public class MouseWheelAdapter implements MouseWheelListener {

	private BMouseWheelListener listener;

	public MouseWheelAdapter(BMouseWheelListener listener) {
		this.listener = listener;
	}

	public void mouseWheelMoved(MouseWheelEvent event) {
		listener.mouseWheelMoved(event.getPoint(), event.getWheelRotation());
	}
}

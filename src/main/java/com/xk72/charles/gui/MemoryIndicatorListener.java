/*
 * Shows or hides the frame's memory indicator label from a boolean property; a null new value
 * would throw when unboxed.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MemoryIndicatorListener implements PropertyChangeListener {
	final CharlesFrame frame;

	MemoryIndicatorListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean visible = ((Boolean)evt.getNewValue()).booleanValue();
		frame.memoryIndicatorLabel.setVisible(visible);
	}
}

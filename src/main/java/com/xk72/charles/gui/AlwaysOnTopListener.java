/*
 * Keeps the frame's always-on-top state in step with a boolean property by passing each new value
 * straight to the frame.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AlwaysOnTopListener implements PropertyChangeListener {
	final CharlesFrame frame;

	AlwaysOnTopListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		frame.setAlwaysOnTop((Boolean)evt.getNewValue());
	}
}

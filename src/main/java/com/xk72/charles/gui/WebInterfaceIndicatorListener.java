/*
 * Shows the web interface indicator only when the new value is Boolean.TRUE by reference; null or
 * FALSE hides it.
 */
package com.xk72.charles.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class WebInterfaceIndicatorListener implements PropertyChangeListener {
	final CharlesFrame frame;

	WebInterfaceIndicatorListener(final CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		frame.webInterfaceIndicatorLabel.setVisible(evt.getNewValue() == Boolean.TRUE);
	}
}

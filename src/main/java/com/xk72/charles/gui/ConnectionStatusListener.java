/*
 * Reflects three proxy-state properties on the main frame. Throttling, tunnel quality and the
 * recording session each toggle an indicator label and post a status message; other property names
 * are ignored.
 */
package com.xk72.charles.gui;

import com.xk72.charles.model.Session;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConnectionStatusListener implements PropertyChangeListener {
	final CharlesFrame frame;

	ConnectionStatusListener(final CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals("throttling") ) {
			if ((Boolean)evt.getNewValue()) {
				frame.ctx.status("Throttling Started");
				frame.throttlingIndicatorLabel.setVisible(true);
			} else {
				frame.ctx.status("Throttling Stopped");
				frame.throttlingIndicatorLabel.setVisible(false);
			}
		} else if (evt.getPropertyName().equals("tunnel")) {
			int quality = (Integer)evt.getNewValue();
			// Quality is a percentage: 85 shows "Unstable (85%)", while 100 or more hides the
			// label.
			if (quality < 100) {
				frame.ctx.status("Reduced connection quality");
				frame.unstableIndicatorLabel.setText("Unstable (" + quality + "%)");
				frame.unstableIndicatorLabel.setVisible(true);
			} else {
				frame.ctx.status("Full connection quality");
				frame.unstableIndicatorLabel.setVisible(false);
			}
		} else if (evt.getPropertyName().equals("recordingSession")) {
			if (evt.getNewValue() != null) {
				frame.recordingIndicatorLabel.setVisible(true);
				frame.ctx.status("Recording Started");
			} else {
				frame.recordingIndicatorLabel.setVisible(false);
				frame.ctx.status("Recording Stopped");
			}
			// Runs for both start and stop; when recording stops, the new session passed is null.
			frame.recordingSessionChanged((Session)evt.getNewValue(), (Session)evt.getOldValue());
		}

	}

}

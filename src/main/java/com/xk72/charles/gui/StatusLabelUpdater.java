/*
 * Sets the frame's status label to text fixed at construction, so the update can be posted as a
 * queued task.
 */
package com.xk72.charles.gui;

class StatusLabelUpdater implements Runnable {
	final CharlesFrame frame;
	final String text;

	StatusLabelUpdater(CharlesFrame frame, String text) {
		this.frame = frame;
		this.text = text;
	}

	@Override
	public void run() {
		frame.statusLabel.setText(this.text);
	}
}

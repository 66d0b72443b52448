/*
 * Requests a JVM garbage collection on every mouse click; the stored frame is not used.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GcClickListener extends MouseAdapter {
	final CharlesFrame frame;

	GcClickListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		System.gc();
	}
}

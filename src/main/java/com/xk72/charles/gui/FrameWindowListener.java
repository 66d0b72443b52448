/*
 * Sends window closing to the context's exit with code 0, not forced, and hides the frame on
 * minimise when minimise-to-tray is on.
 */
package com.xk72.charles.gui;

import com.xk72.charles.win32.Win32Libraries;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FrameWindowListener extends WindowAdapter {

	final CharlesFrame frame;

	FrameWindowListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		frame.ctx.exit(0, false);
	}

	@Override
	public void windowIconified(WindowEvent e) {
		// All three conditions must hold; otherwise the window just stays iconified.
		if (frame.ctx.getConfiguration().getUserInterfaceConfiguration().isMinimiseToTray() && Notifier.isInstalled())
			if (Win32Libraries.isCharlesLibLoaded())
				frame.setVisible(false);
	}
}

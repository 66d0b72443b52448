/*
 * Acts as a show/hide toggle. A frame that is showing, in normal state and not hidden by macOS is
 * hidden; otherwise the event goes to the wrapped listener.
 */
package com.xk72.charles.gui;

import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.macos.gui.MacOSGUI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class FrameHideActionListener implements ActionListener {
	final CharlesFrame frame;
	final ActionListener listener;

	FrameHideActionListener(CharlesFrame frame, ActionListener listener) {
		this.frame = frame;
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// && binds tighter than ||, so the macOS hidden check counts only when macOS support is
		// available.
		if (!frame.isShowing() || frame.getState() != JFrame.NORMAL || MacOSManager.isMacOSAvailable() && ((MacOSGUI)MacOSManager.getInstance()).isHidden())
			listener.actionPerformed(e);
		else
			frame.setVisible(false);
	}
}

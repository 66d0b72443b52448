/*
 * Decides whether the application may exit and saves window state on the way out. It closes every
 * content frame, then records the main window's bounds or maximised state and the file chooser's
 * directory in the startup configuration. Finally it removes the tray and hotkey hooks. A frame
 * that vetoes closing blocks a normal exit.
 */
package com.xk72.charles.gui;

import com.renleto.ExitListener;
import com.xk72.charles.config.Rectangle;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.win32.gui.Win32HotkeyUtils;

import java.awt.Frame;
import java.beans.PropertyVetoException;
import java.util.List;

import javax.swing.JFileChooser;

@SuppressWarnings({"unchecked"})
class FrameCloseHandler implements ExitListener {

	final CharlesFrame frame;

	FrameCloseHandler(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public boolean canExit(boolean forced) {
		List<ContentFrame> views = frame.desktop.getContentFrames();
		for (int i = 0; i < views.size(); i++) {
			ContentFrame view = (ContentFrame)views.get(i);
			try {
				view.setClosed(true);
			} catch (PropertyVetoException e1) {
				// On a forced exit, i-- makes the next pass retry the same index instead of giving
				// up.
				if (!forced)
					return false;
				else
					i--;
			}
		}

		StartupConfiguration startupConfiguration = frame.ctx.getConfiguration().getStartupConfiguration();

		try {
			// Bounds are saved only for a normal window, and a fully maximised window records just
			// the flag. Other states, such as iconified, save nothing, and neither does fullscreen
			// mode.
			if (!startupConfiguration.isFullscreen()) {
				if (frame.getExtendedState() == Frame.NORMAL) {
					startupConfiguration.setMainWindow(new com.xk72.charles.config.Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
					startupConfiguration.setMaximised(false);
				} else if (frame.getExtendedState() == (Frame.MAXIMIZED_VERT | Frame.MAXIMIZED_HORIZ)) {
					startupConfiguration.setMaximised(true);
				}
			}
		} catch (NoSuchMethodError e) {
			startupConfiguration.setMainWindow(new Rectangle(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight()));
			startupConfiguration.setMaximised(false);
		}

		JFileChooser fileChooser = FileChooserFactory.getSharedChooser();
		if (fileChooser != null)
			startupConfiguration.setCurrentDirectory(fileChooser.getCurrentDirectory().getPath());

		Notifier.uninstall(frame);
		Win32HotkeyUtils.uninstallHotkeys();

		return true;
	}
}

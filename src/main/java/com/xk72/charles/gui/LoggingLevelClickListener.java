/*
 * On a double or later click, clears the startup logging level to null; single clicks do nothing.
 */
package com.xk72.charles.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LoggingLevelClickListener extends MouseAdapter {
	final CharlesFrame frame;

	LoggingLevelClickListener(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		if (e.getClickCount() <= 1)
			return;

		frame.ctx.getConfiguration().getStartupConfiguration().setLoggingLevel(null);
	}

}

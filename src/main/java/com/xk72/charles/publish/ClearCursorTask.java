/*
 * Resets the main frame's cursor to its default after a Gist upload ends, undoing the wait cursor
 * set before it.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;

class ClearCursorTask implements Runnable {
	final GistUploadTask uploadTask;

	ClearCursorTask(GistUploadTask uploadTask) {
		this.uploadTask = uploadTask;
	}

	@Override
	public void run() {
		CharlesFrame.getInstance().setCursor(null);
	}
}

/*
 * Runnable posted by DelayedShowTask that puts up the viewer's loading indicator.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

class ShowLoadingTask implements Runnable {
	final DelayedShowTask delayedTask;
	
	ShowLoadingTask(DelayedShowTask delayedTask) {
		this.delayedTask = delayedTask;
	}
	
	public void run() {
		delayedTask.viewer.showLoadingIndicator();
	}

}

/*
 * Runnable that passes a finished load's content to the viewer's showResult, along with the load
 * task's transaction and flag.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

class ApplyResultTask implements Runnable {
	final ViewerContent result;
	final ViewerLoadTask task;
	
	ApplyResultTask(ViewerLoadTask task, ViewerContent result) {
		this.task = task;
		this.result = result;
	}
	
	public void run() {
		task.viewer.showResult(task.transaction, task.what, result);
	}
}

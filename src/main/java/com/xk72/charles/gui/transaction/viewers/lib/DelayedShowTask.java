/*
 * Shows the loading indicator if a load is still pending one second after setTransaction queued
 * it.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import javax.swing.SwingUtilities;

class DelayedShowTask implements Runnable {
	private final long startTime;
	final Runnable action;
	
	final AbstractScrollPaneTransactionViewer viewer;
	
	DelayedShowTask(AbstractScrollPaneTransactionViewer viewer, Runnable action) {
		this.viewer = viewer;
		this.action = action;
		// The deadline is fixed at creation, so a task that waited behind others in the
		// single-thread executor sleeps only for the time that remains.
		this.startTime = System.currentTimeMillis() + 1000;
	}
	
	private void waitForMinimumDelay() {
		try {
			long waitFor = startTime - System.currentTimeMillis();
			while (waitFor > 0) {
				Thread.sleep(waitFor);
				waitFor = startTime - System.currentTimeMillis();
			}
		} catch (InterruptedException e) {
		}
	}
	
	public void run() {
		synchronized (viewer.loadLock) {
			// A stale task exits before sleeping. After the wait the check is repeated, and only
			// then is the indicator posted to the Swing event thread.
			if (viewer.pendingLoad != action) return;
		}
		
		waitForMinimumDelay();
		
		synchronized (viewer.loadLock) {
			if (viewer.pendingLoad == action) {
				SwingUtilities.invokeLater(new ShowLoadingTask(this));
			}
		}
	}

}

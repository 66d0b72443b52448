package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.model.Transaction;

import javax.swing.SwingUtilities;

/**
 * Builds the content for a transaction on the load executor. The result is handed to the Swing
 * event thread only if this load is still the pending one.
 */
class ViewerLoadTask implements Runnable {
	final AbstractScrollPaneTransactionViewer viewer;
	final Transaction transaction;
	final int what;

	ViewerLoadTask(AbstractScrollPaneTransactionViewer viewer, Transaction transaction, int what) {
		this.viewer = viewer;
		this.transaction = transaction;
		this.what = what;
	}

	public void run() {
		// Built outside loadLock so that a slow load does not block a newer one from being queued.
		ViewerContent result = viewer.loadContent(transaction, what);

		synchronized (viewer.loadLock) {
			// A newer load replaces pendingLoad, so only the latest result is applied and older
			// ones are dropped.
			if (viewer.pendingLoad == this) {
				SwingUtilities.invokeLater(new ApplyResultTask(this, result));
				viewer.pendingLoad = null;
			}
		}
	}
}

/*
 * Combined headers-and-body pane titled "Response" that shows side 2 of each transaction.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public class TransactionEditPanel extends EditorPane {
	public TransactionEditPanel(List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, boolean headerLinkSeparators) {
		super("Response", headerViewers, bodyViewers, headerLinkSeparators);
	}

	/**
	 * Takes an explicit default viewer; the other constructor lets EditorPane pick the first body
	 * viewer, else the first header viewer.
	 */
	public TransactionEditPanel(List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, TransactionViewer defaultViewer, boolean headerLinkSeparators) {
		super("Response", headerViewers, bodyViewers, defaultViewer, headerLinkSeparators);
	}

	@Override
	protected int getSideIndex() {
		return 2;
	}
}

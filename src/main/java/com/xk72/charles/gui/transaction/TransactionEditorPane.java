/*
 * Combined headers-and-body pane titled "Request" that shows side 1 of each transaction.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public class TransactionEditorPane extends EditorPane {
	public TransactionEditorPane(List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, boolean headerLinkSeparators) {
		super("Request", headerViewers, bodyViewers, headerLinkSeparators);
	}

	/**
	 * Takes an explicit default viewer; the other constructor lets EditorPane pick the first body
	 * viewer, else the first header viewer.
	 */
	public TransactionEditorPane(List<TransactionViewer> headerViewers, List<TransactionViewer> bodyViewers, TransactionViewer defaultViewer, boolean headerLinkSeparators) {
		super("Request", headerViewers, bodyViewers, defaultViewer, headerLinkSeparators);
	}

	@Override
	protected int getSideIndex() {
		return 1;
	}
}

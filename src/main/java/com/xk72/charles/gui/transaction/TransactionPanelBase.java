/*
 * Holds the title and optional header of a detail pane; when header is set, subclass getView
 * methods place it above their content.
 */
package com.xk72.charles.gui.transaction;

import javax.swing.JComponent;

public abstract class TransactionPanelBase implements TransactionDetailPane {
	protected String title;
	protected JComponent header;

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public JComponent getHeader() {
		return header;
	}

	public void setHeader(JComponent header) {
		this.header = header;
	}
}

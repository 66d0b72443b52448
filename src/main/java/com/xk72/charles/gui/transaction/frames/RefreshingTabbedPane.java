package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.transaction.ViewerTabs;

import javax.swing.JTabbedPane;

/**
 * ViewerTabs whose refresh requests route to the owning frame, so every content reload goes
 * through one path.
 */
class RefreshingTabbedPane extends ViewerTabs {

	final TransactionViewFrame frame;

	RefreshingTabbedPane(TransactionViewFrame frame, JTabbedPane tabbedPane) {
		super(tabbedPane);
		this.frame = frame;
	}

	/**
	 * The first call comes from the ViewerTabs constructor, before frame is set.
	 */
	@Override
	protected void afterTabsUpdated() {
		if (frame != null) {
			frame.refresh();
		}
	}
}

/*
 * Tracks whether the tree-table popup menu is showing by setting the owner's popupVisible flag.
 * The flag becomes true when the menu is about to appear, and only a cancel sets it back to false.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupVisibilityListener implements PopupMenuListener {
	final TreeTablePopupMouseListener owner;

	PopupVisibilityListener(TreeTablePopupMouseListener owner) {
		this.owner = owner;
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		owner.popupVisible = true;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		owner.popupVisible = false;
	}
}

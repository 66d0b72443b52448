/*
 * Mouse handler for tree tables. It shows a popup menu on the platform's popup trigger and, on a
 * double click, opens a detail view of the clicked row's value text.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class TreeTablePopupMouseListener extends MouseAdapter {
	volatile boolean popupVisible = false;
	private final AbstractModelNodePopupMenu menu;

	public TreeTablePopupMouseListener(AbstractModelNodePopupMenu menu) {
		this.menu = menu;
		this.menu.addPopupMenuListener(new PopupVisibilityListener(this));
	}

	@Override
	public void mousePressed(MouseEvent event) {
		// The trigger is checked on both press and release because platforms differ in which event
		// carries it.
		if (event.isPopupTrigger())
			menu.show(event);
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger())
			menu.show(event);
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		JTreeTable treeTable = (JTreeTable) event.getSource();
		// Double clicks are ignored while popupVisible is set by PopupVisibilityListener.
		if (!popupVisible && event.getClickCount() == 2) {

			Point p = event.getPoint();
			int row = treeTable.rowAtPoint(p);
			Object value = treeTable.getValueAt(row, 0);
			if (value != null && (value instanceof TreeNode)) {
				String valueText = ((TreeNode) value).getValueText();
				// A null value text is shown as an empty string.
				DoubleClickDetailListener.showValueDetail(valueText == null ? "" : valueText, p, treeTable);
			}
		}
	}
}

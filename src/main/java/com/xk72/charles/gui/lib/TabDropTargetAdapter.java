/*
 * Drop target for a tabbed pane that selects the tab under the pointer while something is dragged
 * over it; every drop is rejected.
 */
package com.xk72.charles.gui.lib;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

class TabDropTargetAdapter extends DropTargetAdapter{

		TabDropTargetAdapter(TabbedDesktopPane tabdp) {
			super();
			tabs=tabdp;
		}
		final TabbedDesktopPane tabs;
		@Override
		public void dragOver(DropTargetDragEvent dtde) {
			// Each tab whose bounds contain the pointer is selected in turn, so with overlapping
			// bounds the last one wins.
			for (int i = 0; i < tabs.tabbedPane.getTabCount(); i++)
				if (tabs.tabbedPane.getBoundsAt(i).contains(dtde.getLocation()))
					tabs.tabbedPane.setSelectedIndex(i);
		}

		@Override
		public void drop(DropTargetDropEvent dtde) {
			dtde.rejectDrop();
		}
	}

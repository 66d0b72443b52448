/*
 * Copies a scroll bar's value to the matching bar of the other pane, and uses a flag to ignore the
 * events its own updates fire.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;

class ScrollSyncListener implements AdjustmentListener {
	private boolean syncing;
	final JScrollPane local;
	final JScrollPane remote;

	ScrollSyncListener(JScrollPane local,JScrollPane remote) {
		this.local = local;
		this.remote = remote;
	}

	public void adjustmentValueChanged(AdjustmentEvent ev) {
		if(!syncing) {
			// setValue on the other bar fires an adjustment event back into this listener at once.
			// Without the flag, the two bars would keep updating each other.
			syncing = true; // ignore recursive events
			Object source = ev.getSource();

			// Values are copied as raw offsets, so panes of different content sizes line up by
			// position, limited by the target bar's range.
			if(source == local.getVerticalScrollBar()) {
				remote.getVerticalScrollBar().setValue(local.getVerticalScrollBar().getValue());
			}
			else if(source == remote.getVerticalScrollBar()) {
				local.getVerticalScrollBar().setValue(remote.getVerticalScrollBar().getValue());
			}
			else if(source == local.getHorizontalScrollBar()) {
				remote.getHorizontalScrollBar().setValue(local.getHorizontalScrollBar().getValue());
			}
			else if(source == remote.getHorizontalScrollBar()) {
				local.getHorizontalScrollBar().setValue(remote.getHorizontalScrollBar().getValue());
			}
			syncing = false;
		}
	}
}

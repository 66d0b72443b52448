/*
 * Links two scroll panes so that moving any of their scroll bars moves the matching bar of the
 * other pane to the same value.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JScrollPane;

public class ScrollPaneSynchronizer {

	public static void synchronize(final JScrollPane local,final JScrollPane remote) {
		// One shared listener serves all four bars, so its single guard flag covers the echo
		// events between them.
		ScrollSyncListener syncListener = new ScrollSyncListener(local, remote);
		
        // sync vertical scrollbars
		local.getVerticalScrollBar().addAdjustmentListener(syncListener);
        remote.getVerticalScrollBar().addAdjustmentListener(syncListener);

        // sync horizontal scrollbars
        local.getHorizontalScrollBar().addAdjustmentListener(syncListener);
        remote.getHorizontalScrollBar().addAdjustmentListener(syncListener);
    }

}

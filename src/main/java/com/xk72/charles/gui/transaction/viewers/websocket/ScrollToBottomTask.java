/*
 * Scrolls the viewer's XHTML panel to its end when run.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Rectangle;

class ScrollToBottomTask implements Runnable {
    final WebSocketPanel viewer;

    ScrollToBottomTask(WebSocketPanel viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        // Asking the panel to show a zero-size rectangle at the largest possible y reveals the
        // bottom edge.
        viewer.xhtmlPanel.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
    }
}

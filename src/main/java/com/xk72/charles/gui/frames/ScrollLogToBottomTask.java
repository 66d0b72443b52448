/*
 * Scrolls the log pane to its end by asking it to show an empty rectangle whose y lies beyond any
 * real content height.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;

class ScrollLogToBottomTask implements Runnable {

    final LogOutputStream stream;

    ScrollLogToBottomTask(LogOutputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        stream.frame.logPane.scrollRectToVisible(new Rectangle(0, Integer.MAX_VALUE, 0, 0));
    }
}

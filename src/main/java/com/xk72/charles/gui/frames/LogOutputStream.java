/*
 * Gathers written bytes into a line buffer and, at each newline, stamps the line with the frame's
 * date format and appends it to the log pane. Under the pane's lock it records whether the view
 * was already near the bottom, and only then queues a scroll so that new lines stay in view.
 */
package com.xk72.charles.gui.frames;

import java.awt.Rectangle;
import java.io.OutputStream;
import java.util.Date;

import javax.swing.SwingUtilities;

class LogOutputStream extends OutputStream {

    private final StringBuffer buffer = new StringBuffer();
    final LogFrame frame;

    LogOutputStream(LogFrame frame) {
        super();
        this.frame = frame;
    }

    @Override
    public void write(int b) {
        buffer.append((char) b);
        if (b == '\n') {
            // Inserting at index 0 in reverse order produces the line as "timestamp<TAB>text\n".
            buffer.insert(0, "\t");
            buffer.insert(0, frame.sdf.format(new Date()));

            synchronized (frame.logPane) {
                // only follow the log when the view is already near the bottom
                boolean scrollToBottom = false;
                final Rectangle visibleRect = frame.logPane.getVisibleRect();
                // The view counts as at the bottom when it is within 50 pixels of it. For example,
                // with y 900 and height 100 the visible area ends at 1000, and 1000 >= 1050 - 50
                // on a 1050-pixel pane, so the view follows the log.
                if ((visibleRect.y + visibleRect.height) >= (frame.logPane.getHeight() - 50)) {
                    scrollToBottom = true;
                }

                frame.logPane.append(buffer.toString());

                if (scrollToBottom) {
                    // The scroll is queued on the event dispatch thread instead of being done
                    // inside this lock.
                    SwingUtilities.invokeLater(new ScrollLogToBottomTask(this));
                }
            }

            // Clears the buffer so that the next line starts without the previous text or
            // timestamp.
            buffer.setLength(0);
        }
    }
}

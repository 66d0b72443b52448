/*
 * Displays a body in a read-only hex/ASCII pane while it is still content-encoded. canView accepts
 * a side only when it has a body, a content encoding and a body not yet marked decoded.
 * createContent loads that side's raw stored bytes into a single pane, which is reused across
 * transactions and emptied by clear.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

/**
 * Content viewer showing a still-encoded (compressed) body as hex.
 *
 */
public class CompressedViewer extends AbstractScrollPaneTransactionViewer {

    /**
     * The one pane kept for the viewer's whole life: setBytes replaces its contents on each
     * createContent, and clear blanks it.
     */
    private final HexAsciiTextPane textPane = new CompressedTextPane(this);

    public CompressedViewer() {
        textPane.setEditable(false);
        textPane.setLineWrap(false);
        UIUtils.enableLcdText(textPane);
    }

    @Override
    public String getTitle() {
        return "Compressed";
    }

    @Override
    public void clear() {
        super.clear();
        textPane.setText("");
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        if (!hasBody(transaction, direction)) {
            return false;
        }

        // bit 1 of direction selects the request side
        if ((direction & 1) != 0) {
            // For example, a request with an encoding set and a body not yet decoded is viewable;
            // once the body is marked decoded this viewer declines it.
            return transaction.getRequestContentEncoding() != null && !transaction.isRequestBodyDecoded();
        }
        else {
            return transaction.getResponseContentEncoding() != null && !transaction.isResponseBodyDecoded();
        }
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        byte[] bytes;

        // The raw stored body is read directly for the side chosen by bit 1, so the encoded bytes
        // appear exactly as recorded.
        if ((direction & 1) != 0) {
            bytes = transaction.getRequestBody();
        }
        else {
            bytes = transaction.getResponseBody();
        }

        if (bytes != null) {
            textPane.setBytes(bytes);
            return new ViewerContent(textPane);
        }

        return null;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        textPane.addMouseListener(listener);
    }

    @Override
    public int getPriority() {
        return 0;
    }
}

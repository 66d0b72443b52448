/*
 * Shows any body as read-only hex and ASCII. canView only requires a body, and createContent loads
 * getBodyBytes into a single pane reused across transactions. clear empties it.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

public class HexViewer extends AbstractScrollPaneTransactionViewer {

    /**
     * Reused for every transaction; setBytes replaces its contents and clear blanks it.
     */
    private final HexAsciiTextPane hexPane = new HexTextPane(this);

    public HexViewer() {
        hexPane.setEditable(false);
        hexPane.setLineWrap(false);
        UIUtils.enableLcdText(hexPane);
    }

    @Override
    public String getTitle() {
        return "Hex";
    }

    @Override
    public void clear() {
        super.clear();
        hexPane.setText("");
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        return hasBody(transaction, direction);
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        // getBodyBytes is used here, while CompressedViewer reads the raw stored body.
        final byte[] bytes = getBodyBytes(transaction, direction);

        if (bytes != null) {
            hexPane.setBytes(bytes);
            return new ViewerContent(hexPane);
        }

        return null;
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        hexPane.addMouseListener(listener);
    }

    @Override
    public int getPriority() {
        return 0;
    }
}

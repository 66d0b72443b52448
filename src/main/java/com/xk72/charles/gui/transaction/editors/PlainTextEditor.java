/*
 * Editable body editor built on the HTML viewer with editing enabled. createContent remembers the
 * transaction and row, and save writes the whole text back as the body once the superclass save
 * succeeds. It writes on every successful save, whether or not the text was edited.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.HtmlViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

public class PlainTextEditor extends HtmlViewer {
    private Transaction transaction;
    private int row;

    public PlainTextEditor() {
        super(true);
    }

    @Override
    protected boolean hasBody(Transaction transaction, int row) {
        return true;
    }

    @Override
    protected String getBodyText(Transaction transaction, int row) {
        String s = super.getBodyText(transaction, row);
        // A null body becomes "" so a transaction without a body still opens for editing.
        if (s == null) {
            s = "";
        }

        return s;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;
        return super.createContent(transaction, row);
    }

    @Override
    public boolean save(boolean ignoreError) {
        if (!super.save(ignoreError)) {
            return false;
        } else {
            if (this.transaction != null) {
                String s = this.host.getTextComponent().getText();
                this.setBodyText(this.transaction, this.row, s);
            }

            return true;
        }
    }
}

/*
 * Turns the JavaScript text viewer into an editable body editor that writes text back to the
 * transaction only when the user edited it. createContent records the transaction and row, builds
 * the content, attaches a BodyDocumentListener to the new document and clears the modified flag.
 * save copies the text into the body when the flag is set and then detaches the listener.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

/**
 * A text editor that tracks changes to the document and saves them back to the transaction
 */
public class ChangeTrackingBodyEditor extends JavaScriptViewer {
    private final DocumentListener listener;
    private Transaction transaction;
    private int row;

    /**
     * Set by markChanged on any document event and read by save to decide whether to write the
     * body.
     */
    private volatile boolean modified = false;

    public ChangeTrackingBodyEditor() {
        super(true);
        this.listener = new BodyDocumentListener(this);
    }

    final void markChanged() {
        this.modified = true;
    }

    @Override
    protected boolean hasBody(Transaction transaction, int row) {
        return true;
    }

    @Override
    protected String getBodyText(Transaction t, int row) {
        String s = super.getBodyText(t, row);
        // A null body becomes "" so an empty or missing body still opens for editing.
        if (s == null) {
            s = "";
        }

        return s;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int row) {
        this.transaction = transaction;
        this.row = row;

        ViewerContent content = super.createContent(transaction, row);

        this.host.getTextComponent().getDocument().addDocumentListener(this.listener);

        // Cleared after the superclass has loaded the text, so only later document events count as
        // edits.
        this.modified = false;

        return content;
    }

    @Override
    public boolean save(boolean ignoreError) {
        if (!super.save(ignoreError)) {
            return false;
        } else {
            if (this.transaction != null && this.modified) {
                String text = this.host.getTextComponent().getText();
                this.setBodyText(this.transaction, this.row, text);
            }

            // Reached only when super.save succeeded; a failed save returns early and leaves the
            // listener attached.
            this.host.getTextComponent().getDocument().removeDocumentListener(this.listener);

            return true;
        }
    }
}

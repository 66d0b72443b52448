/*
 * JSON text editor that tracks whether the user edited the body and writes it back on save.
 * createContent remembers the transaction and index, attaches a document listener that sets a
 * volatile changed flag, then clears the flag. save writes the text into the transaction only if
 * the flag is set, then detaches the listener.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.charles.gui.transaction.viewers.json.JSONTextViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

public class JSONTextBodyEditor extends JSONTextViewer {

    private final DocumentListener changeListener = new DocumentChangeListener(this);

    /**
     * Set by the document listener, cleared each time new content is created.
     */
    private volatile boolean changed = false;

    private Transaction transaction;

    private int index;

    public JSONTextBodyEditor() {
        super(true);
    }

    final void markChanged() {
        changed = true;
    }

    @Override
    protected String getBodyText(Transaction transaction, int index) {
        final String bodyText = super.getBodyText(transaction, index);
        // A null body text becomes an empty string for the viewer.
        return bodyText == null ? "" : bodyText;
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int index) {
        this.transaction = transaction;
        this.index = index;

        ViewerContent content = super.createContent(transaction, index);

        viewer.getTextComponent().getDocument().addDocumentListener(changeListener);

        changed = false;

        return content;
    }

    @Override
    public boolean save(boolean force) {
        if (!super.save(force)) {
            return false;
        }

        if (transaction != null) {
            if (changed) {
                final String json = viewer.getTextComponent().getText();
                setBodyText(transaction, index, json);
            }
        }

        // Detached here because createContent attaches it again.
        viewer.getTextComponent().getDocument().removeDocumentListener(changeListener);

        return true;
    }
}

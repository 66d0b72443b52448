/*
 * Flags the owning JSON text editor as changed on every insertion, removal or attribute change in
 * its document, so the editor's save knows the text must be written back.
 */
package com.xk72.charles.gui.transaction.editors.json;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DocumentChangeListener implements DocumentListener {

    final JSONTextBodyEditor owner;

    DocumentChangeListener(JSONTextBodyEditor owner) {
        this.owner = owner;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        owner.markChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        owner.markChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        owner.markChanged();
    }
}

/*
 * Forwards every insert, remove and attribute change in the body document to
 * ChangeTrackingBodyEditor.markChanged. That tells the editor its text now differs from what was
 * loaded, so save writes it back.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class BodyDocumentListener implements DocumentListener {
    final ChangeTrackingBodyEditor editor;

    BodyDocumentListener(ChangeTrackingBodyEditor changeTrackingBodyEditor) {
        this.editor = changeTrackingBodyEditor;
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        this.editor.markChanged();
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        this.editor.markChanged();
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        this.editor.markChanged();
    }
}

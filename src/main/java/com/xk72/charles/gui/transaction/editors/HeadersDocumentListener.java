/*
 * Calls HeadersEditor.resetViewport on every insert, remove or attribute change in the header text
 * area. Each change re-parses the typed headers and refreshes the attached container while the
 * user edits.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class HeadersDocumentListener implements DocumentListener {
    final HeadersEditor headers;

    HeadersDocumentListener(HeadersEditor headersEditor) {
        this.headers = headersEditor;
    }

    @Override
    public void removeUpdate(DocumentEvent event) {
        this.headers.resetViewport();
    }

    @Override
    public void insertUpdate(DocumentEvent event) {
        this.headers.resetViewport();
    }

    @Override
    public void changedUpdate(DocumentEvent event) {
        this.headers.resetViewport();
    }
}

/*
 * Calls ChangeTrackingTextEditor.resetViewport on every insert, remove or attribute change in the
 * editor's document. That marks the text as modified, so the editor's save writes it back to the
 * transaction.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class TrackingDocumentListener implements DocumentListener {
   final ChangeTrackingTextEditor editor;

   TrackingDocumentListener(ChangeTrackingTextEditor changeTrackingTextEditor) {
      this.editor = changeTrackingTextEditor;
   }

   @Override
   public void insertUpdate(DocumentEvent event) {
      this.editor.resetViewport();
   }

   @Override
   public void removeUpdate(DocumentEvent event) {
      this.editor.resetViewport();
   }

   @Override
   public void changedUpdate(DocumentEvent event) {
      this.editor.resetViewport();
   }
}

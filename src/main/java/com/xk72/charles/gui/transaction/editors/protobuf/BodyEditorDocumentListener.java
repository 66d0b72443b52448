/*
 * Forwards every insert, remove and attribute change on a Swing text document to the protobuf text
 * editor's markDirty, so the editor knows its text has changed since the view was last built.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class BodyEditorDocumentListener implements DocumentListener {
  final ProtocolBuffersBodyEditor editor;

  BodyEditorDocumentListener(ProtocolBuffersBodyEditor editor) {
    this.editor=editor;
  }

  @Override
  public void insertUpdate(DocumentEvent documentEvent) {
    editor.markDirty();
  }

  @Override
  public void removeUpdate(DocumentEvent documentEvent) {
    editor.markDirty();
  }

  @Override
  public void changedUpdate(DocumentEvent documentEvent) {
    editor.markDirty();
  }
}

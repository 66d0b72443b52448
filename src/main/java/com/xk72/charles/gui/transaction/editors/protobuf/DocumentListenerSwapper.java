/*
 * Keeps one document listener attached when a text component swaps its Document. It is registered
 * for the "document" property and moves the listener from the old document to the new one, so
 * edits to a replacement document still mark the editor dirty.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

class DocumentListenerSwapper implements PropertyChangeListener {
  final DocumentListener listener;
  final ProtocolBuffersBodyEditor editor;
  
  DocumentListenerSwapper(ProtocolBuffersBodyEditor editor, DocumentListener listener) {
    this.editor=editor;
    this.listener=listener;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    Document oldDocument=(Document)propertyChangeEvent.getOldValue();
    oldDocument.removeDocumentListener(this.listener);
    
    Document newDocument=(Document)propertyChangeEvent.getNewValue();
    newDocument.addDocumentListener(this.listener);
  }
}

/*
 * Viewer content that, when shown, loads one transaction's method, URL text and protocol version
 * into a shared BetterURLEditor. It also points the editor at that transaction and its query
 * parser.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.Transaction;

import java.awt.Component;

/**
 * Pushes a transaction's request line into a BetterURLEditor when this content is shown, and
 * hands focus back to the path field when it is hidden.
 */
class RequestLineUpdater extends ViewerContent {
   final Transaction transaction;
   final UrlEncodedParser source;
   final String text;
   final BetterURLEditor editor;

   RequestLineUpdater(BetterURLEditor requestLineEditor, Component component, Component secondComponent, Component thirdComponent, Transaction transaction, UrlEncodedParser source, String text) {
      super(component, secondComponent, thirdComponent);
      this.editor = requestLineEditor;
      this.transaction = transaction;
      this.source = source;
      this.text = text;
   }

   @Override
   public void onDisplay() {
      // The editor's fields are shared across contents, so each display overwrites whatever a
      // previously shown content set.
      this.editor.transaction = this.transaction;
      this.editor.query = this.source;
      this.editor.methodBox.setSelectedItem(this.transaction.getMethod());
      this.editor.urlField.setText(this.text);
      // The caret goes to the end of the URL text, so typing appends to it.
      this.editor.urlField.setCaretPosition(this.text.length());
      this.editor.versionBox.setSelectedItem(this.transaction.getProtocolVersion());
   }

   @Override
   public void onHide() {
      this.editor.urlField.requestFocusInWindow();
   }
}

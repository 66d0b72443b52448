/*
 * Turns the CSS text viewer into an editable text editor that writes back to the transaction only
 * when the user edited the text. createContent stores the transaction and row, builds the content,
 * attaches a TrackingDocumentListener and clears the modified flag. save writes the text as the
 * body if the flag is set, then removes the listener.
 */
package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.transaction.viewers.gen.CssViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import javax.swing.event.DocumentListener;

/**
 * A text editor that tracks changes to the document and saves them back to the transaction
 */
public class ChangeTrackingTextEditor extends CssViewer {
   private final DocumentListener listener;
   private Transaction transaction;
   private int row;
   
   private volatile boolean modified = false;
   
   public ChangeTrackingTextEditor() {
      super(true);
      this.listener = new TrackingDocumentListener(this);
   }

   /**
    * Flags the text as edited; TrackingDocumentListener calls this for every insert, remove or
    * change event.
    */
   final void resetViewport() {
      this.modified = true;
   }

   @Override
   protected boolean hasBody(Transaction transaction, int row) {
      return true;
   }

   @Override
   protected String getBodyText(Transaction t, int row) {
      String s = super.getBodyText(t, row);
      // A null body is shown as "" so the editor never receives null.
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

      // Cleared after the superclass loaded the text, so the initial load is not counted as an
      // edit.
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

         // The listener comes off only after a successful save; when super.save fails the method
         // returns before this.
         this.host.getTextComponent().getDocument().removeDocumentListener(this.listener);

         return true;
      }
   }
}

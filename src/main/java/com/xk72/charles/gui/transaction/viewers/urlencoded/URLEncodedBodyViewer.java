/*
 * Shows the URL-encoded form body of a request or response as a two-column name/value table. A
 * single long-lived table starts with an empty parser model. Each call to createContent swaps in a
 * model parsed from the current message body. canView admits only messages that have headers, a
 * body and a form-urlencoded content type.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.event.MouseListener;

import javax.swing.JTable;

/**
 * Presents URL encoded form bodies in a table.
 */
public class URLEncodedBodyViewer extends AbstractScrollPaneTransactionViewer {
   /**
    * Column layout packs the first column and gives the remaining width to the second; the key
    * string passed to MemoryJTable keeps this viewer's column state separate from other tables.
    */
   private final JTable table = new MemoryJTable(new URLEncodedParserTableModel(new UrlEncodedParser()), "URLEncodedBodyViewer.TABLE_COLUMN_STATES") {
      protected void layoutColumns() {
         TableUtils.packColumn(this, 0, 5);
         TableUtils.fillColumn(this, 1);
      }
   };

   public URLEncodedBodyViewer() {
      setContent(table);
      table.addMouseListener(new DoubleClickDetailListener(1, 0));
   }

   public ViewerContentType getContentType() {
      return ViewerContentType.URL_ENCODED;
   }

   public void addMouseListener(MouseListener mouseListener) {
      table.addMouseListener(mouseListener);
   }

   public String getTitle() {
      return "Form";
   }

   /**
    * Returns false for a missing header set or an empty body before checking the content type, so
    * a form content type with no body is not offered.
    */
   public boolean canView(Transaction transaction, int messageType) {
      Fields fields = AbstractTransactionViewer.getFields(transaction, messageType);
      if(fields == null) return false;
      return !hasBody(transaction, messageType) ? false : UrlEncodedParser.isFormUrlEncoded(fields);
   }

   /**
    * Decodes the whole body with the platform default charset, then hands that text and the header
    * charset to the parser; returns null without touching the table when there are no body bytes.
    */
   public ViewerContent createContent(Transaction transaction, int messageType) {
      Fields fields = AbstractTransactionViewer.getFields(transaction, messageType);
      byte[] bodyBytes = getBodyBytes(transaction, messageType);
      if(bodyBytes != null) {
         UrlEncodedParser urlEncodedParser = new UrlEncodedParser(new String(bodyBytes), ContentTypes.getCharset(fields));
         URLEncodedParserTableModel tableModel = new URLEncodedParserTableModel(urlEncodedParser);
         // Replacing the model rather than mutating it discards the previous message's rows;
         // invalidate and validate then re-run layout so the new columns are sized before the
         // content is shown.
         table.setModel(tableModel);
         table.invalidate();
         table.validate();
         return new ViewerContent(table, null, table.getTableHeader());
      } else return null;
   }
}

/*
 * Shows the query string of a transaction's request path as a name/value table. canView and
 * createContent both test for a question mark in the path. createContent parses the text after the
 * first question mark into a fresh table model on the shared table, using the charset from the
 * message headers.
 */
package com.xk72.charles.gui.transaction.viewers.urlencoded;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.URLEncodedParserTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseListener;

import javax.swing.JTable;

/**
 * Presents the URL query parameters in a table as name/value pairs.
 */
public class URLEncodedQueryViewer extends AbstractScrollPaneTransactionViewer {
   /**
    * Same column layout as the form viewer, with a separate column-state key so each table
    * remembers its own widths.
    */
   private final JTable table = new MemoryJTable(new URLEncodedParserTableModel(new UrlEncodedParser()), "URLEncodedQueryViewer.TABLE_COLUMN_STATES") {
      protected void layoutColumns() {
         TableUtils.packColumn(this, 0, 5);
         TableUtils.fillColumn(this, 1);
         super.doLayout();
      }
   };

   public URLEncodedQueryViewer() {
      setContent(table);
      table.addMouseListener(new DoubleClickDetailListener(1, 0));
   }

   public void addMouseListener(MouseListener mouseListener) {
      table.addMouseListener(mouseListener);
   }

   public String getTitle() {
      return "Query String";
   }

   public int getViewerType() {
      return 4;
   }

   public int getPreferredWidth() {
      return 70;
   }

   /**
    * indexOf(63) looks for the '?' character, so a path with no query string, or no path at all,
    * is not viewable.
    */
   public boolean canView(Transaction transaction, int messageType) {
      return transaction.getFile() != null && transaction.getFile().indexOf(63) != -1;
   }

   /**
    * Repeats the canView test and returns null when it fails. The query is everything after the
    * first '?', so "/a?x=1&y=2" yields "x=1&y=2" and "/a?" yields an empty query.
    */
   public ViewerContent createContent(Transaction transaction, int messageType) {
      if(transaction.getFile() != null && transaction.getFile().indexOf(63) != -1) {
         String file = transaction.getFile();
         String query = file.substring(file.indexOf(63) + 1);
         // The charset comes from the headers of the chosen message, so percent-escapes decode per
         // that message's content type.
         UrlEncodedParser urlEncodedParser = new UrlEncodedParser(query, ContentTypes.getCharset(getFields(transaction, messageType)));
         URLEncodedParserTableModel tableModel = new URLEncodedParserTableModel(urlEncodedParser);
         table.setModel(tableModel);
         table.invalidate();
         table.validate();
         return new ViewerContent(table, null, table.getTableHeader());
      } else return null;
   }
}

/*
 * Edits a URL-encoded form body as a Name/Value table with add and remove buttons beneath it. The
 * editor offers itself only for POST requests whose base content type is missing or is one of the
 * form types. createContent records the transaction and index and decodes the body with
 * UrlEncodedParser, using the charset from the headers. save commits any open cell edit,
 * serializes the parser, stores the result as the body and resets Content-Type to the standard
 * form type.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.UpDownTablePanel;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedParser;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

@SuppressWarnings("WeakerAccess")
public class URLEncodedBodyEditor extends AbstractScrollPaneTransactionViewer {
  private final JPanel panel;
  private final JTable table;
  
  private Transaction transaction;
  private int index;

  private UrlEncodedParser parser;

  public URLEncodedBodyEditor() {
    panel=new JPanel();

    panel.setLayout(new BorderLayout());
    // The superclass's scroll pane fills the centre, and the button bar is added below it.
    panel.add(super.getComponent(), BorderLayout.CENTER);

    // Column state is remembered under this key; the layout packs the Name column and lets the
    // Value column fill the remaining width.
    table=new MemoryJTable("URLEncodedBodyEditor.TABLE_COLUMN_STATES") {
      @Override
      protected void layoutColumns() {
        TableUtils.packColumn(this, 0, 5);
        TableUtils.fillColumn(this, 1);
      }
    };
    
    TableUtils.configureTable(table);
    TableUtils.configureTableEditing(table);
    
    JPanel buttonPanel=UpDownTablePanel.createAddRemovePanel(table, 0);
    panel.add(buttonPanel, BorderLayout.SOUTH);
  }

  @Override
  public JComponent getComponent() {
    return panel;
  }

  @Override
  public String getTitle() {
    return "Form";
  }
  
  @Override
  public boolean canView(Transaction transaction, int index) {
    // Any method other than POST, including a missing one, is rejected before the headers are
    // examined.
    if (transaction.getMethod()==null || !transaction.getMethod().equalsIgnoreCase("POST")) return false;
    
    Fields fields=AbstractTransactionViewer.getFields(transaction, index);
    
    if (fields!=null) {
      String baseContentType=ContentTypes.getBaseContentType(fields);
      // A missing Content-Type or either form spelling is accepted; "application/json", for
      // example, returns false. A transaction with no headers at all is also accepted.
      return (baseContentType==null || baseContentType.equals("application/x-www-form-urlencoded") || baseContentType.equals("application/x-www-urlencoded"));
    }
    else {
      return true;
    }
  }

  @Override
  public ViewerContent createContent(Transaction transaction, int index) {
    this.transaction=transaction;
    this.index=index;
    
    Fields fields=AbstractTransactionViewer.getFields(transaction, index);
    
    byte[] bodyBytes=getBodyBytes(transaction, index);
    // A missing body is parsed as an empty string.
    String body=bodyBytes!=null ? new String(bodyBytes) : "";
    
    this.parser=new UrlEncodedParser(body, ContentTypes.getCharset(fields));

    table.setModel(new EditableURLEncodedParserTableModel(parser));
    return new ViewerContent(table);
  }

  @Override
  public void clear() {
    super.clear();
    // Once the transaction is cleared, a later save writes nothing.
    transaction=null;
  }

  @Override
  public boolean save(boolean silent) {
    if (!super.save(silent)) return false;
    
    TableUtils.stopEditing(table);
    
    if (transaction!=null) {
      String fieldsText=parser.toString();

      // An empty serialization stores a null body rather than a zero-length array.
      byte[] bodyBytes=fieldsText.length()>0 ? fieldsText.getBytes() : null;
      setBodyBytes(transaction, index, bodyBytes);
      
      Fields fields=AbstractTransactionViewer.getFields(transaction, index);
      // The old Content-Type is removed before the form type is added, so the header is replaced
      // rather than appended.
      fields.removeField("Content-Type");
      
      // The standard form content type is written whether index is odd or even.
      if ((index & 1)!=0) {
        fields.addField("Content-Type", "application/x-www-form-urlencoded");
      }
      else {
        fields.addField("Content-Type", "application/x-www-form-urlencoded");
      }
    }
    
    return true;
  }
}

/*
 * Exposes a parser's name/value pairs as an editable two-column table of strings, Name and Value,
 * where every cell is editable.
 */
package com.xk72.charles.gui.transaction.editors.urlencoded;

import com.xk72.charles.gui.lib.AbstractRowsTableModel;
import com.xk72.charles.lib.NameValuePair;
import com.xk72.charles.lib.UrlEncodedParser;

public class EditableURLEncodedParserTableModel extends AbstractRowsTableModel<NameValuePair> {
  public EditableURLEncodedParserTableModel(UrlEncodedParser parser) {
    super(parser.getParameters());
  }

  public int getColumnCount() {
    return 2;
  }

  public Class<?> getColumnClass(int columnIndex) {
    return String.class;
  }

  public String getColumnName(int column) {
    if (column==0) {
      return "Name";
    }
    else {
      return "Value";
    }
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    NameValuePair item=getRowAt(rowIndex);
    
    if (columnIndex==0) {
      String s=item.getName();
      return s;
    }
    else {
      String s=item.getValue();
      return s;
    }
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  /**
   * Edits change the row's NameValuePair in place; a missing row, or a column other than 0 or 1,
   * is ignored.
   */
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    NameValuePair item2=getRowAt(rowIndex);
    if (item2!=null) {
      if (columnIndex==0) {
        item2.setName((String)value);
      }
      else if (columnIndex==1) {
        item2.setValue((String)value);
      }
    }
  }
  
  @Override
  public NameValuePair newRow() {
    return new NameValuePair();
  }
}

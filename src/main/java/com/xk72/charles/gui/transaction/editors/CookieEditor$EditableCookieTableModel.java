package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer$CookieTableModel;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;

import java.util.List;

/**
 * Cookie table model that lets the user edit cookie names and values and add or remove rows.
 */
public class CookieEditor$EditableCookieTableModel extends CookieViewer$CookieTableModel
{
  public CookieEditor$EditableCookieTableModel(List<Cookie> list) {
    super(list);
  }

  /**
   * index must lie from 0 to the row count. The new row starts as a placeholder cookie
   * "name"="value".
   */
  public void addNewCookie(int index)
  {
    this.getCookies().add(index, new Cookie("name", "value"));
    this.fireTableRowsInserted(index, index);
  }

  /**
   * index must be an existing row.
   */
  public void deleteCookie(int index)
  {
    this.getCookies().remove(index);
    this.fireTableRowsDeleted(index, index);
  }

  @Override
  public boolean isCellEditable(int row, int col)
  {
    return true;
  }

  @Override
  public void setValueAt(Object value, int row, int col)
  {
    // Column 0 edits the name; every other column edits the value.
    String valueStr = (String)value;

    try {
      if(col == 0) {
        ((Cookie)this.getCookies().get(row)).setName(valueStr);
      } else {
        ((Cookie)this.getCookies().get(row)).setValue(valueStr);
      }

    } catch (IllegalCookieValueException e) {
      // An illegal name or value is reported and not rethrown, so the edit ends quietly.
      CharlesContext.getInstance().error("Illegal Cookie Value", String.format("%s - \'%s\'", new Object[]{e.getReason(), e.getValue()}));
    }

  }
}

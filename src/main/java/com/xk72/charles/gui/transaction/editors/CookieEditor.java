/*
 * Editable form of the cookie viewer. createContent records the transaction and direction, and the
 * table uses a model whose cells in every column can be edited and whose rows can be added or
 * removed by index. save stops editing and writes the whole edited list back as the cookie header
 * of the recorded fields. The table gets its own popup listener when it is set up.
 */
package com.xk72.charles.gui.transaction.editors;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer.CookieTableModel;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.lib.cookies.IllegalCookieValueException;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Container;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JTable;

public class CookieEditor extends CookieViewer
{
  private Transaction transaction;
  /**
   * Holds the direction given to createContent, which save uses to pick the header fields to
   * write.
   */
  private int index;

  @Override
  public void addMouseListener(MouseListener l)
  {
  }

  @Override
  public ViewerContent createContent(Transaction transaction, int direction)
  {
    this.transaction = transaction;
    this.index = direction;
    // Transaction and direction are stored before the base builds the content, so they are set by
    // the time save runs.
    return super.createContent(transaction, direction);
  }

  @Override
  protected CookieViewer.CookieTableModel createTableModel(List<Cookie> cookies)
  {
    return new EditableCookieTableModel(cookies);
  }
  
  @Override
  protected void applyTableFont(JTable table)
  {
    // This hook receives the table, so the popup listener and the editing setup are attached here.
    table.addMouseListener(new CookieTablePopupListener(this, table));
    TableUtils.configureTable(table);
    TableUtils.configureTableEditing(table);
  }

  @Override
  public boolean save(boolean revertOnly)
  {
    if (!super.save(revertOnly)) {
      return false;
    }

    // Any cell edit still in progress is finished first so the model holds the last typed value.
    TableUtils.stopEditing((Container) table);
    if (transaction != null) {
      Fields fields = AbstractTransactionViewer.getFields(transaction, index);
      if (fields != null) {
        if (!(fields instanceof HttpFields)) {
          // A non-HttpFields header throws instead of making save return false.
          throw new IllegalStateException("CookieEditor only supports HttpFields");
        }
        // The whole cookie list is serialized by Cookie.toHeader and replaces the cookies already
        // in the fields.
        fields.setCookies(Cookie.toHeader(((EditableCookieTableModel) table.getModel()).getCookies()));
      }
    }
    return true;
  }

  public static class EditableCookieTableModel extends CookieViewer.CookieTableModel
  {
    public EditableCookieTableModel(List<Cookie> list) {
      super(list);
    }

    public void addNewCookie(int index)
    {
      // A placeholder cookie with name "name" and value "value" is inserted at index, shifting
      // later rows down; index must be from 0 to the list size.
      this.getCookies().add(index, new Cookie("name", "value"));
      this.fireTableRowsInserted(index, index);
    }

    public void deleteCookie(int index)
    {
      this.getCookies().remove(index);
      // Later rows shift up; index must be from 0 to size minus 1.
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
      // Column 0 sets the cookie's name and any other column sets its value.
      String valueStr = (String)value;

      try {
        if(col == 0) {
          ((Cookie)this.getCookies().get(row)).setName(valueStr);
        } else {
          ((Cookie)this.getCookies().get(row)).setValue(valueStr);
        }

      } catch (IllegalCookieValueException e) {
        // An illegal name or value is reported through the context with its reason and value, and
        // is not rethrown.
        CharlesContext.getInstance().error("Illegal Cookie Value", String.format("%s - \'%s\'", new Object[]{e.getReason(), e.getValue()}));
      }

    }
  }
}

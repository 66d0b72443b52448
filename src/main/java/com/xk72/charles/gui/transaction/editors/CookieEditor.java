package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CookieViewer$CookieTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.cookies.Cookie;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;

import java.awt.Container;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JTable;

/**
 * Cookie viewer whose table edits are written back to the request's Cookie header on save.
 */
public class CookieEditor extends CookieViewer
{
  private Transaction transaction;
  private int index;

  /**
   * Listeners passed in are dropped. The table gets its own popup listener in applyTableFont.
   */
  @Override
  public void addMouseListener(MouseListener l)
  {
  }

  @Override
  public ViewerContent createContent(Transaction transaction, int direction)
  {
    this.transaction = transaction;
    // The direction is kept in index so save writes to the same side that was shown.
    this.index = direction;
    return super.createContent(transaction, direction);
  }

  @Override
  protected CookieViewer$CookieTableModel createTableModel(List<Cookie> cookies)
  {
    // save casts the table model to this type, so it must stay the editable model.
    return new CookieEditor$EditableCookieTableModel(cookies);
  }
  
  @Override
  protected void applyTableFont(JTable table)
  {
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

    TableUtils.commitEdits((Container) table);
    if (transaction != null) {
      Fields fields = AbstractTransactionViewer.getFields(transaction, index);
      if (fields != null) {
        // Only HttpFields can take the cookie header here. Any other type throws instead of being
        // skipped.
        if (!(fields instanceof HttpFields)) {
          throw new IllegalStateException("CookieEditor only supports HttpFields");
        }
        fields.setCookies(Cookie.toHeader(((CookieEditor$EditableCookieTableModel) table.getModel()).getCookies()));
      }
    }
    return true;
  }
}

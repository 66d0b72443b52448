/*
 * Builds a View Request As or View Response As submenu with one checkbox per viewer content type.
 * The protobuf item gets the dialog-based ViewAsTypeAction, and every other type gets a
 * SimpleViewAsTypeAction. The checkmarks are refreshed from the transaction's stored config each
 * time the menu opens.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class ViewAsTypeMenu extends JMenu {
  public static JMenuItem createRequestMenu(TransactionHolder holder) {
    // Mode 1 sets bit 0x1, so actions and checks use the request property. Mode 2 leaves that bit
    // clear and uses the response property.
    return new ViewAsTypeMenu(holder, 1, "View Request As");
  }
  
  public static JMenuItem createResponseMenu(TransactionHolder holder) {
    return new ViewAsTypeMenu(holder, 2, "View Response As");
  }
  
  private ViewAsTypeMenu(final TransactionHolder holder, final int mode, String title) {
    super(title);
    
    final JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[ViewerContentType.values().length];
    for (ViewerContentType contentType : ViewerContentType.values()) {
      JCheckBoxMenuItem checkbox = new JCheckBoxMenuItem();
      if (contentType == ViewerContentType.PROTOBUF) {
        checkbox.setAction(new ViewAsTypeAction(holder, mode, contentType));
      } else {
        checkbox.setAction(new SimpleViewAsTypeAction(holder, mode, contentType));
      }
      // Items are stored by ordinal so the menu listener can find each type's checkbox directly.
      items[contentType.ordinal()] = checkbox;
      
      add(checkbox);
    }
    
    addMenuListener(new ViewAsTypeMenuListener(this, items, holder, mode));
  }
  
  /**
   * Returns true only when there is a transaction and its stored config for the mode's side names
   * this type. With no override, no checkbox is ticked.
   */
  static boolean isTypeSelected(TransactionHolder holder, int mode, ViewerContentType contentType) {
    Transaction t = holder.getTransaction();
    if (t == null) {
      return false;
    }
    ViewerContentTypeConfig config;
    if ((mode & 0x1) != 0) {
      config = (ViewerContentTypeConfig)t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
    } else {
      config = (ViewerContentTypeConfig)t.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
    }
    return (config != null) && (config.getType() == contentType);
  }
}

/*
 * Refreshes the checkmarks of a view-as submenu each time it opens. It ticks only the item whose
 * type matches the transaction's stored override for the menu's side. Closing or cancelling the
 * menu does nothing.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

class ViewAsTypeMenuListener
  implements MenuListener
{
  final JCheckBoxMenuItem[] items;
  final TransactionHolder holder;
  final int mode;
  final ViewAsTypeMenu menu;
  
  ViewAsTypeMenuListener(ViewAsTypeMenu menu, JCheckBoxMenuItem[] items, TransactionHolder holder, int mode)
  {
    this.menu = menu;
    this.items = items;
    this.holder = holder;
    this.mode = mode;
  }
  
  public void menuSelected(MenuEvent e)
  {
    for (ViewerContentType contentType : ViewerContentType.values()) {
      // This relies on the items array being indexed by ordinal, as ViewAsTypeMenu fills it.
      this.items[contentType.ordinal()].setSelected(ViewAsTypeMenu.isTypeSelected(this.holder, this.mode, contentType));
    }
  }
  
  public void menuDeselected(MenuEvent e) {}
  
  public void menuCanceled(MenuEvent e) {}
}

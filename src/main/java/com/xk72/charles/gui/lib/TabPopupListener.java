/*
 * Shows a tab context menu when the platform popup trigger happens over a tab of a JTabbedPane.
 * Both press and release are checked because platforms differ on which of them is the trigger. The
 * tab under the pointer is found by testing each tab's bounds, and the menu is built for that
 * tab's ContentFrame.
 */
package com.xk72.charles.gui.lib;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;

final class TabPopupListener extends MouseAdapter {

  final TabbedDesktopPane pane;

  TabPopupListener(TabbedDesktopPane tabbedDesktopPane) {
    this.pane = tabbedDesktopPane;
  }

  @Override
  public void mousePressed(final MouseEvent e) {
    showPopupIfTrigger(e);
  }

  @Override
  public void mouseReleased(final MouseEvent e) {
    showPopupIfTrigger(e);
  }

  private void showPopupIfTrigger(MouseEvent e) {
    if (e.isPopupTrigger()) {
      final JTabbedPane tabbedPane = (JTabbedPane) e.getSource();
      final int count = tabbedPane.getTabCount();
      for (int i = 0; i < count; i++) {
        final Rectangle r = tabbedPane.getUI().getTabBounds(tabbedPane, i);
        int x = e.getX();
        int y = e.getY();
        // Bounds are half-open, so a point at r.x + r.width belongs to the next tab; a trigger
        // outside every tab shows nothing.
        if (x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height) {
          showPopup(e, tabbedPane, i);
          break;
        }
      }
    }
  }

  private void showPopup(MouseEvent e, final JTabbedPane tabbedPane, final int i) {
    // The tab's component must be a ContentFrame or the cast fails.
    TabbedDesktopPane.TabPopupMenu popupMenu = new TabbedDesktopPane.TabPopupMenu(pane, (ContentFrame) tabbedPane.getComponentAt(i));
    popupMenu.show(tabbedPane, e.getX(), e.getY());
  }
}

/*
 * Context menu for a SelectAwareXHTMLPanel that subclasses fill through populateMenu. Each time it
 * is shown, the menu is emptied, refilled and placed at the mouse point on the panel. A shared
 * static copy action finds its panel from the menu it was chosen in.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

import org.xhtmlrenderer.render.Box;

/**
 * Context menu of a SelectAwareXHTMLPanel, filled afresh each time it is shown.
 */
public abstract class SelectAwareXHTMLPopupMenu extends JPopupMenu {
   /**
    * Copies the selected text of the panel the menu was opened on, selecting all of its text
    * first when nothing is selected.
    */
   public static final Action SELECT_ALL_ACTION = new AbstractAction("Select All") {
      @Override
      public void actionPerformed(ActionEvent e) {
         // The event source is a menu item, so its parents are walked up to the enclosing popup,
         // whose invoker is the panel; this lets the one static action serve any panel.
         Component source = (Component) e.getSource();
         while (source != null && !(source instanceof JPopupMenu)) {
            source = source.getParent();
         }
         if (source != null && ((JPopupMenu) source).getInvoker() instanceof SelectAwareXHTMLPanel) {
            SelectAwareXHTMLPanel panel = (SelectAwareXHTMLPanel) ((JPopupMenu) source).getInvoker();
            Box rootBox = panel.getRootBox();
            // Text is selected only when nothing is, so an existing selection is copied as it
            // stands.
            if (rootBox != null && panel.getSelectedText().length() == 0) {
               rootBox.selectAll();
               panel.repaint();
            }
            panel.getTransferHandler().exportToClipboard(panel, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
         }
      }
   };

   private final SelectAwareXHTMLPanel panel;

   public SelectAwareXHTMLPopupMenu(SelectAwareXHTMLPanel panel) {
      this.panel = panel;
   }

   public void show(MouseEvent event) {
      // Emptying the menu first stops items from piling up over repeated showings.
      removeAll();
      populateMenu(this);
      show(panel, event.getX(), event.getY());
   }

   protected abstract void populateMenu(JPopupMenu popupMenu);
}

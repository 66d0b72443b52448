/*
 * Builds a frame with overview, summary and chart tabs in that order, the overview using the
 * viewer spec a subclass supplies. It routes a node or node array to the selected tab.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class GeneralViewFrame extends AbstractTabbedModelViewFrame {
   public GeneralViewFrame(NodeSelector session) {
      super(session);

      addOverviewTab(createViewer());
      addSummaryTab();
      addChartTab();
   }

   /**
    * Called from this constructor before the subclass constructor body runs, so implementations
    * must not rely on the subclass's own fields.
    */
   protected abstract GeneralViewerSpec createViewer();

   @Override
   protected void loadContent(Object newValue) {
      // An array is passed on as is; any other value is cast to ModelNode and wrapped in a
      // one-element array.
      if (newValue instanceof ModelNode[])
         showNodes((ModelNode[]) newValue);
      else
         showNodes(new ModelNode[] { (ModelNode) newValue });
   }

   @Override
   protected void addMenuItems(ViewMenu menu) {
      // Shortcuts 1 to 3 follow the tab order and use the platform's menu modifier key.
      menu.add(this.overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
      menu.add(this.summaryAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
      menu.add(this.chartAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
   }
}

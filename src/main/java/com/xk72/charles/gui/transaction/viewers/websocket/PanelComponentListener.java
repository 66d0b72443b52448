package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import org.xhtmlrenderer.render.Box;

/**
 * Clears the text selection when the panel is resized, since the document is laid out again.
 */
class PanelComponentListener extends ComponentAdapter {
   final SelectAwareXHTMLPanel panel;

   PanelComponentListener(SelectAwareXHTMLPanel panel) {
      this.panel = panel;
   }

   @Override
   public void componentResized(ComponentEvent e) {
      Box rootBox = panel.getRootBox();
      // Without a root box no document has been laid out yet, so there is no selection to clear.
      if (rootBox != null) {
         panel.clearSelection(rootBox, panel.getSharedContext().newRenderingContextInstance());
      }
   }
}

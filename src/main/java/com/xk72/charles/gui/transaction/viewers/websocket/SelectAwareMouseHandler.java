/*
 * Turns mouse input on a SelectAwareXHTMLPanel into text selection and a context menu. A press
 * records the drag start and a drag calls back into the panel to rebuild a rectangular selection.
 * A release ends the drag. A left click clears every selection, and a double click then selects
 * the whole message block under the pointer. Both press and release check for the popup trigger,
 * since platforms differ on which of the two reports it.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

import org.w3c.dom.Element;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.RenderingContext;

public class SelectAwareMouseHandler extends MouseInputAdapter {
   private final SelectAwareXHTMLPanel panel;
   private final SelectAwareXHTMLPopupMenu popupMenu;

   public SelectAwareMouseHandler(SelectAwareXHTMLPanel panel, SelectAwareXHTMLPopupMenu popupMenu) {
      this.panel = panel;
      this.popupMenu = popupMenu;
   }

   /**
    * Clearing happens on every left click, so a single click is how the user drops a selection;
    * only a click count above one goes on to select a message.
    */
   public void mouseClicked(MouseEvent event) {
      if(event.getButton() == MouseEvent.BUTTON1) {
         RenderingContext context = panel.getSharedContext().newRenderingContextInstance();
         Box rootBox = panel.getRootBox();
         panel.clearSelection(rootBox, context);
         if(event.getClickCount() > 1) {
            Box messageBox = findMessageBox(event);
            if(messageBox != null) {
               messageBox.selectAll();
               panel.repaint(messageBox.getPaintingBorderEdge(context));
            }
         }

      }
   }

   /**
    * Walks up from the box under the pointer to the first named div whose class starts with
    * "message " (with the space), so "message client text" matches but "message-wrapper" does not;
    * returns null when the walk reaches the root.
    */
   private Box findMessageBox(MouseEvent event) {
      Box messageBox;
      for(messageBox = panel.find(event); messageBox != null; messageBox = messageBox.getDocumentParent()) {
         if(!messageBox.isAnonymous()) {
            Element e = messageBox.getElement();
            if(e != null && "div".equals(e.getTagName())) {
               String className = e.getAttribute("class");
               if(className.startsWith("message ")) return messageBox;
            }
         }
      }

      return messageBox;
   }

   /**
    * Taking focus lets copy key bindings reach the panel's transfer handler; the drag start is
    * recorded only while the left button is held.
    */
   public void mousePressed(MouseEvent event) {
      if(!panel.isFocusOwner()) panel.requestFocusInWindow();
      if((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) panel.selectionStart(event.getX(), event.getY());
      if(event.isPopupTrigger() && event.getSource() == panel) showPopupMenu(event);
   }

   /**
    * Always ends the drag, which hides the dashed outline but leaves the selected text in place.
    */
   public void mouseReleased(MouseEvent event) {
      panel.selectionEnd(event.getX(), event.getY());
      if(event.isPopupTrigger() && event.getSource() == panel) showPopupMenu(event);
   }

   private void showPopupMenu(MouseEvent event) {
      if(popupMenu != null) popupMenu.show(event);
   }

   /**
    * Only left-button drags change the selection; other buttons are ignored.
    */
   public void mouseDragged(MouseEvent event) {
      if((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0) {
         panel.updateSelection(event.getX(), event.getY());
      }
   }
}

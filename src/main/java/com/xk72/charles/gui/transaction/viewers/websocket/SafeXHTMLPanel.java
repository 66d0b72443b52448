package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.Graphics;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.simple.XHTMLPanel;

/**
 * XHTML panel that logs a failure to lay out or paint the document instead of letting it reach
 * the event thread. Subclasses set themselves up in initPanel, which the constructors call last.
 */
public class SafeXHTMLPanel extends XHTMLPanel {
   private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.websocket.SafeXHTMLPanel");

   public SafeXHTMLPanel() {
      super();
      initPanel();
   }

   public SafeXHTMLPanel(UserAgentCallback userAgentCallback) {
      super(userAgentCallback);
      initPanel();
   }

   /**
    * The constructors call this before any subclass field initializers have run, so an override
    * must not depend on the subclass's own fields.
    */
   protected void initPanel() {
   }

   @Override
   public void doDocumentLayout(Graphics g) {
      try {
         super.doDocumentLayout(g);
      } catch (RuntimeException e) {
         logger.log(Level.WARNING, "Failed to lay out document", e);
      }
   }

   @Override
   public void paintComponent(Graphics g) {
      try {
         super.paintComponent(g);
      } catch (RuntimeException e) {
         // A failed paint leaves the panel unpainted for this pass rather than stopping the event
         // thread.
         logger.log(Level.WARNING, "Failed to paint document", e);
      }
   }
}

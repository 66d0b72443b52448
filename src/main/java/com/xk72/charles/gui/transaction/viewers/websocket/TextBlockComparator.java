package com.xk72.charles.gui.transaction.viewers.websocket;

import java.util.Comparator;

import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;

/**
 * Orders text runs for copying: first by absolute baseline (parent's absolute y plus its
 * baseline), then by absolute x, top-to-bottom and left-to-right. Runs at the same baseline and x
 * compare equal.
 */
class TextBlockComparator implements Comparator {
   final SelectAwareXHTMLPanel panel;

   TextBlockComparator(SelectAwareXHTMLPanel panel) {
      this.panel = panel;
   }

   public int comparePosition(InlineText inlineText1, InlineText inlineText2) {
      InlineLayoutBox parent1 = inlineText1.getParent();
      int x1 = parent1.getAbsX() + inlineText1.getX();
      int y1 = parent1.getAbsY() + parent1.getBaseline();
      InlineLayoutBox parent2 = inlineText2.getParent();
      int x2 = parent2.getAbsX() + inlineText2.getX();
      int y2 = parent2.getAbsY() + parent2.getBaseline();
      if(y1 < y2) return -1;
      if(y2 < y1) return 1;
      if(x1 < x2) return -1;
      if(x2 < x1) return 1; else return 0;
   }

   /**
    * Casts both arguments to InlineText, so it expects a list of text runs only.
    */
   public int compare(Object inlineText1, Object inlineText2) {
      return comparePosition((InlineText)inlineText1, (InlineText)inlineText2);
   }
}

package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.xhtmlrenderer.css.style.CssContext;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.render.Box;
import org.xhtmlrenderer.render.InlineLayoutBox;
import org.xhtmlrenderer.render.InlineText;
import org.xhtmlrenderer.render.LineBox;
import org.xhtmlrenderer.render.RenderingContext;

/**
 * A rendered XHTML panel that supports rubber-band text selection and copying. The mouse handler
 * calls selectionStart, then updateSelection for each drag, then selectionEnd. Each update
 * rebuilds the normalised drag rectangle, clears all box selection, selects boxes inside the
 * rectangle, repaints and scrolls the pointer into view. getSelectedText walks the box tree for
 * selected text runs, sorts them by position and joins them. The TransferHandler uses that text
 * for copy.
 */
public class SelectAwareXHTMLPanel extends SafeXHTMLPanel {
   /**
    * Used both as the separator between lines of copied text and as the suffix tested by
    * endsWithNewline.
    */
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
   /**
    * The dashed outline currently drawn, or null when no drag is in progress; kept as its own copy
    * so the old area can be repainted after dragArea changes.
    */
   private Rectangle selectionArea;
   private final Comparator textBlockComparator;
   private boolean dragging;
   /**
    * Reused on each drag event and normalised so width and height are never negative.
    */
   private final Rectangle dragArea;
   private int dragStartX;
   private int dragStartY;
   /**
    * A zero-size rectangle at the latest pointer position, passed to scrollRectToVisible so
    * dragging past an edge scrolls the view.
    */
   private final Rectangle visiblePoint;

   public SelectAwareXHTMLPanel() {
      textBlockComparator = new TextBlockComparator(this);
      dragging = false;
      dragArea = new Rectangle();
      dragStartX = 0;
      dragStartY = 0;
      visiblePoint = new Rectangle();
   }

   public SelectAwareXHTMLPanel(UserAgentCallback userAgentCallback) {
      super(userAgentCallback);
      textBlockComparator = new TextBlockComparator(this);
      dragging = false;
      dragArea = new Rectangle();
      dragStartX = 0;
      dragStartY = 0;
      visiblePoint = new Rectangle();
   }

   /**
    * Subclasses return a menu to enable the context menu; with null the mouse handler skips
    * showing one.
    */
   protected SelectAwareXHTMLPopupMenu createPopupMenu() {
      return null;
   }

   /**
    * Installs one handler as both the click and the motion listener so press, drag and release
    * share the same panel state. The panel is made focusable so it can receive copy keystrokes.
    */
   protected void initPanel() {
      super.initPanel();
      SelectAwareMouseHandler selectAwareMouseHandler = new SelectAwareMouseHandler(this, createPopupMenu());
      addMouseListener(selectAwareMouseHandler);
      addMouseMotionListener(selectAwareMouseHandler);
      setFocusable(true);
      addComponentListener(new PanelComponentListener(this));
      setTransferHandler(new TransferHandler() {
         public int getSourceActions(JComponent component) {
            // 3 is TransferHandler.COPY_OR_MOVE.
            return 3;
         }

         protected Transferable createTransferable(JComponent component) {
            String selectedText = getSelectedText();
            return new SelectionTransferable(this, selectedText);
         }
      });
   }

   /**
    * Sorting by TextBlockComparator puts the runs in reading order. A run whose baseline is lower
    * than the previous one starts a new line, and runs on the same baseline are joined by four
    * spaces. For example, "a" and "b" on one line followed by "c" below give "a    b" + separator
    * + "c". Returns an empty string when nothing is selected.
    */
   public String getSelectedText() {
      List selection = new ArrayList();
      collectSelectedText(selection, getRootBox());
      Collections.sort(selection, textBlockComparator);
      StringBuffer result = new StringBuffer();
      InlineText lastSelText = null;
      Iterator selIterator = selection.iterator();

      while(selIterator.hasNext()) {
         InlineText selText = (InlineText)selIterator.next();
         if(lastSelText != null) {
            InlineLayoutBox parent = lastSelText.getParent();
            int selTextY = parent.getAbsY() + parent.getBaseline();
            InlineLayoutBox parent1 = selText.getParent();
            int selTextY1 = parent1.getAbsY() + parent1.getBaseline();
            // The separator or spaces are skipped when the buffer already ends with a line
            // separator, so selected text that contains its own line break does not produce blank
            // lines.
            if(selTextY < selTextY1) {
               if(!endsWithNewline(result)) result.append(LINE_SEPARATOR);
            } else if(!endsWithNewline(result)) result.append("    ");
         }

         result.append(selText.getSelection());
         lastSelText = selText;
      }

      return result.toString();
   }

   /**
    * Compares the last LINE_SEPARATOR.length() characters with the separator; a buffer shorter
    * than the separator, including an empty one, returns false.
    */
   private boolean endsWithNewline(StringBuffer buffer) {
      if(buffer.length() < LINE_SEPARATOR.length()) return false; else {
         for(int i = 0; i < LINE_SEPARATOR.length(); ++i) {
            if(buffer.charAt(i + buffer.length() - LINE_SEPARATOR.length()) != LINE_SEPARATOR.charAt(i)) return false;
         }

         return true;
      }
   }

   /**
    * Depth-first walk. Inline boxes mix child boxes, which are recursed into, with text runs,
    * which are collected if selected. Line boxes visit floated or positioned content before their
    * ordinary children. Order here does not matter because getSelectedText sorts afterwards.
    */
   private void collectSelectedText(List selection, Box box) {
      Iterator childListIterator;
      Iterator i;
      Box child;
      if(box instanceof InlineLayoutBox) {
         childListIterator = ((InlineLayoutBox)box).getInlineChildren().iterator();

         while(childListIterator.hasNext()) {
            Object o = childListIterator.next();
            if(o instanceof Box) collectSelectedText(selection, (Box)o); else if(o instanceof InlineText) {
               if(((InlineText)o).isSelected()) selection.add(o);
            }
         }
      } else if(box instanceof LineBox) {
         childListIterator = ((LineBox)box).getNonFlowContent().iterator();

         while(childListIterator.hasNext()) {
            child = (Box)childListIterator.next();
            collectSelectedText(selection, child);
         }

         i = box.getChildren().iterator();

         while(i.hasNext()) {
            child = (Box)i.next();
            collectSelectedText(selection, child);
         }
      } else {
         childListIterator = box.getChildren().iterator();

         while(childListIterator.hasNext()) {
            Box childBox = (Box)childListIterator.next();
            collectSelectedText(selection, childBox);
         }
      }

   }

   /**
    * Repaints the previous outline's area first so the old dashed rectangle is erased. The new
    * bounds are copied into a private rectangle, because the caller passes the shared dragArea,
    * which is changed in place on the next drag.
    */
   private void setSelectionArea(Rectangle rectangle) {
      if(selectionArea != null) {
         repaintRegion(selectionArea);
      }

      if(rectangle == null) {
         selectionArea = null;
      } else {
         if(selectionArea == null) selectionArea = new Rectangle(rectangle); else {
            selectionArea.setBounds(rectangle);
         }

         repaintRegion(selectionArea);
      }
   }

   /**
    * Pads by 2 pixels on every side so the edges of the stroked outline are included in the
    * repaint.
    */
   private void repaintRegion(Rectangle rectangle) {
      repaint(rectangle.x - 2, rectangle.y - 2, rectangle.width + 4, rectangle.height + 4);
   }

   /**
    * After the document is painted, the outline is drawn as a dark gray 1-pixel dashed line (4 on,
    * 2 off, square caps, mitred joins) over the selection area.
    */
   public void paintComponent(Graphics graphics) {
      if(graphics instanceof Graphics2D) {
         ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      super.paintComponent(graphics);
      if(selectionArea != null) {
         graphics.setColor(Color.DARK_GRAY);
         ((Graphics2D)graphics).setStroke(new BasicStroke(1.0F, 2, 0, 10.0F, new float[]{4.0F, 2.0F}, 2.0F));
         graphics.drawRect(selectionArea.x, selectionArea.y, selectionArea.width, selectionArea.height);
      }
   }

   /**
    * box.clearSelection fills the list with every box whose selection was cleared, and only those
    * areas are repainted.
    */
   public void clearSelection(Box box, CssContext context) {
      ArrayList boxes = new ArrayList();
      box.clearSelection(boxes);
      Iterator boxIterator = boxes.iterator();

      while(boxIterator.hasNext()) {
         Box b = (Box)boxIterator.next();
         repaint(b.getPaintingBorderEdge(context));
      }

   }

   public void selectionStart(int x, int y) {
      dragStartX = x;
      dragStartY = y;
      dragging = true;
   }

   public void selectionEnd(int x, int y) {
      dragging = false;
      setSelectionArea((Rectangle)null);
   }

   private void autoScroll(int xAdjust, int yAdjust) {
      if(dragging) {
         updateSelection(visiblePoint.x + xAdjust, visiblePoint.y + yAdjust);

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            ;
         }

      }
   }

   /**
    * Clears everything before reselecting, so shrinking the drag rectangle also deselects boxes
    * that fall outside it.
    */
   public void updateSelection(int x, int y) {
      updateDragArea(x, y);
      RenderingContext context = getSharedContext().newRenderingContextInstance();
      Box rootBox = getRootBox();
      clearSelection(rootBox, context);
      setSelectionArea(dragArea);
      selectWithin(dragArea, context, rootBox);
      repaint(dragArea);
      visiblePoint.setLocation(x, y);
      scrollRectToVisible(visiblePoint);
   }

   /**
    * Builds a rectangle from the drag start and the current point in either direction. For
    * example, start (100,50) and point (40,80) give x=40, width=60, y=50, height=30.
    */
   private void updateDragArea(int x, int y) {
      if(x > dragStartX) {
         dragArea.x = dragStartX;
         dragArea.width = x - dragStartX;
      } else {
         dragArea.x = x;
         dragArea.width = dragStartX - x;
      }

      if(y > dragStartY) {
         dragArea.y = dragStartY;
         dragArea.height = y - dragStartY;
      } else {
         dragArea.y = y;
         dragArea.height = dragStartY - y;
      }

   }

   /**
    * Selects a box whole only when its painted border edge lies entirely inside the rectangle.
    * Otherwise it recurses into inline child boxes, the non-flow content of line boxes and the
    * ordinary children. Boxes that only partly overlap stay unselected.
    */
   private void selectWithin(Rectangle dragArea, CssContext context, Box box) {
      if(dragArea.contains(box.getPaintingBorderEdge(context))) {
         box.selectAll();
      } else {
         Iterator iterator;
         if(box instanceof InlineLayoutBox) {
            iterator = ((InlineLayoutBox)box).getInlineChildren().iterator();

            while(iterator.hasNext()) {
               Object o = iterator.next();
               if(o instanceof Box) selectWithin(dragArea, context, (Box)o);
            }
         }

         if(box instanceof LineBox) {
            iterator = ((LineBox)box).getNonFlowContent().iterator();

            while(iterator.hasNext()) {
               Box child = (Box)iterator.next();
               selectWithin(dragArea, context, child);
            }
         }

         iterator = box.getChildren().iterator();

         while(iterator.hasNext()) {
            Box child = (Box)iterator.next();
            selectWithin(dragArea, context, child);
         }
      }

   }
}

/*
 * Navigator that shows a tree source in a JTree, turning tree nodes into items of the given class
 * and items back into tree paths through the source. Any selection change fires the navigator's
 * state change, and a double click fires an "open" action. Text search walks the visible rows,
 * starting after a given item and wrapping round, and matches against the text the tree would
 * show.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.tree.NodeTextConverter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Navigator implementation for JTree. Tree nodes are the items themselves, or
 * DefaultMutableTreeNodes holding them as user objects.
 */
public class NavigatorTreePanel<T> extends Navigator<T> implements TreeSelectionListener {
   protected final JTree tree;
   protected final NavigatorTreeSource<T> source;
   /**
    * Needed at runtime to test and cast nodes and to build typed arrays, since T is erased.
    */
   private final Class<T> itemClass;

   public NavigatorTreePanel(NavigatorTreeSource<T> source, Class<T> itemClass) {
      super(source);
      this.source = source;
      this.itemClass = itemClass;

      tree = new JTree(source.getTreeModel()) {
         @Override
         public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // the model gives the text of its nodes when it can
            if (treeModel instanceof NodeTextConverter) {
               return ((NodeTextConverter) treeModel).convertValue(value, selected, expanded, leaf, row, hasFocus);
            }
            return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
         }
      };
      // Tells the tree UI to cache less per row, which suits models with many nodes.
      tree.setLargeModel(true);
      // Lets Navigator.getNavigator find this navigator from the tree component.
      tree.putClientProperty(NAVIGATOR_KEY, this);
      tree.addTreeSelectionListener(this);
      tree.setDragEnabled(true);
      tree.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // A triple click delivers click counts of 1, 2 and 3, so it still fires only one
            // "open".
            if (e.getClickCount() == 2) {
               fireActionPerformed(new ActionEvent(NavigatorTreePanel.this, ActionEvent.ACTION_PERFORMED, "open"));
            }
         }
      });
   }

   public JTree getTree() {
      return tree;
   }

   @Override
   public JComponent getComponent() {
      return tree;
   }

   /**
    * Returns the node itself when it is an instance of the item class, or else the user object of
    * a DefaultMutableTreeNode when that object is one. Any other node gives null.
    */
   private T toItem(Object treeNode) {
      if (itemClass.isInstance(treeNode)) {
         return itemClass.cast(treeNode);
      }
      if (treeNode instanceof DefaultMutableTreeNode) {
         Object userObject = ((DefaultMutableTreeNode) treeNode).getUserObject();
         if (itemClass.isInstance(userObject)) {
            return itemClass.cast(userObject);
         }
      }
      return null;
   }

   @Override
   public T[] getSelectedNodes() {
      TreePath[] paths = tree.getSelectionPaths();
      // getSelectionPaths returns null when nothing is selected.
      if (paths == null || paths.length == 0) {
         return null;
      }
      List<T> items = new ArrayList<T>(paths.length);
      for (TreePath path : paths) {
         T item = toItem(path.getLastPathComponent());
         if (item != null) {
            items.add(item);
         }
      }
      // Returns null rather than an empty array, both with no selection and when no selected node
      // maps to an item, so callers must check for null.
      if (items.isEmpty()) {
         return null;
      }
      // Array.newInstance builds a real array of the item class, so callers that expect that array
      // type can use the result without a ClassCastException.
      @SuppressWarnings("unchecked")
      T[] selected = (T[]) Array.newInstance(itemClass, items.size());
      return items.toArray(selected);
   }

   @Override
   public T getItemAt(int x, int y) {
      TreePath path = tree.getPathForLocation(x, y);
      return path != null ? toItem(path.getLastPathComponent()) : null;
   }

   @Override
   public boolean selectItem(T node) {
      // With no path from the source, the item goes to the superclass's tracker, false is
      // returned, and the tree selection is left unchanged.
      TreePath path = source.getPath(node);
      if (path != null) {
         tree.setSelectionPath(path);
         tree.scrollPathToVisible(path);
         return true;
      } else {
         tracker.setSelection(node);
         return false;
      }
   }

   @Override
   public boolean selectItems(T[] nodes) {
      // A single item goes through selectItem, so a missing path still reaches the tracker. With
      // several items, any item without a path is skipped.
      if (nodes.length == 1) {
         return selectItem(nodes[0]);
      }
      List<TreePath> paths = new ArrayList<TreePath>();
      for (T node : nodes) {
         TreePath path = source.getPath(node);
         if (path != null) {
            paths.add(path);
         }
      }
      // An empty array clears the tree selection, so a call in which no item has a path leaves
      // nothing selected and returns false.
      tree.setSelectionPaths(paths.toArray(new TreePath[paths.size()]));
      if (!paths.isEmpty()) {
         tree.scrollPathToVisible(paths.get(paths.size() - 1));
      }
      return !paths.isEmpty();
   }

   @Override
   public void selectRowAt(int x, int y) {
      int row = tree.getRowForLocation(x, y);
      // getRowForLocation gives -1 off any row. A row that is already selected keeps the whole
      // selection, so right-clicking inside a multiple selection does not shrink it.
      if (row >= 0 && !tree.isRowSelected(row)) {
         tree.setSelectionRow(row);
      }
   }

   /**
    * Selects the next visible row after fieldObj (or from the top) whose item matches, wrapping
    * round.
    */
   @Override
   protected <S> boolean selectMatching(NodeTextMatcher<S> matcher, S s, T fieldObj) {
      // Example with 10 visible rows: if fieldObj is on row 3, rows are tried in the order 4 to 9
      // and then 0 to 3, so fieldObj's own row comes last. With 0 rows, the loop never runs and
      // the modulo is never computed.
      int rowCount = tree.getRowCount();
      int start = 0;
      if (fieldObj != null) {
         TreePath path = source.getPath(fieldObj);
         int row = path != null ? tree.getRowForPath(path) : -1;
         // If fieldObj has no path or sits under a collapsed parent, its row is -1 and the search
         // starts from row 0.
         if (row != -1) {
            start = row + 1;
         }
      }
      for (int i = 0; i < rowCount; i++) {
         int row = (start + i) % rowCount;
         TreePath path = tree.getPathForRow(row);
         T item = toItem(path.getLastPathComponent());
         if (item != null && matches(matcher, s, item)) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            return true;
         }
      }
      return false;
   }

   @Override
   protected <S> boolean matches(NodeTextMatcher<S> matcher, S s, T node) {
      TreeModel model = tree.getModel();
      // Passes row -1 and no selection or focus, so the text comes from the model's
      // NodeTextConverter when there is one, the same way the tree would display it.
      String text = tree.convertValueToText(node, false, false, model.isLeaf(node), -1, false);
      return text != null && matcher.accept(s, text);
   }

   @Override
   public void valueChanged(TreeSelectionEvent e) {
      // Every selection change, including a cleared selection, notifies the navigator's state
      // listeners.
      fireStateChanged();
   }
}

package com.xk72.charles.gui.navigator;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A navigation source shown as a tree; getPath gives the tree path of an item, or null.
 */
public interface NavigatorTreeSource<T> extends NavigationSource<T> {
   TreeModel getTreeModel();

   /**
    * Null when the item is not in the tree; selectItem then stores it in the tracker instead.
    */
   TreePath getPath(T item);
}

/*
 * Predicate deciding whether a given tree path is accepted.
 */
package com.xk72.charles.gui.lib;

import javax.swing.tree.TreePath;

public interface TreePathFilter {
  
  public boolean accept(TreePath path);
}

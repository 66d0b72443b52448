package com.xk72.charles.gui.session;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

/**
 * Display details of a transaction that depend on where it stands in the session.
 */
public class TransactionInfo {

  /**
   * The number of this request among its siblings with the same file name, from 2 on: the second
   * request for "index.html" under one path is "(2)". Null for the first, or when there is no parent.
   */
  public static Object getQualifier(Transaction t) {
    ModelNode parent = t.getParent();
    if (parent == null) {
      return null;
    }
    String fileName = t.getFileName();
    // Counts this transaction plus the earlier siblings with the same name. With two earlier
    // "index.html" siblings the result is 3.
    int count = 1;
    for (ModelNode sibling : parent.getChildren()) {
      if (sibling == t) {
        return count > 1 ? Integer.valueOf(count) : null;
      }
      // A null file name never matches, so such a transaction always gets null.
      if (sibling instanceof Transaction && fileName != null && fileName.equals(((Transaction) sibling).getFileName())) {
        count++;
      }
    }
    // Reached only when t is not among its parent's children.
    return null;
  }
}

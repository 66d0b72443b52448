/*
 * Produces the display label for a transaction: its file name, or a fallback when it has none,
 * followed by any qualifier in parentheses.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

public class TransactionLabels {

  public static String getDisplayName(Transaction t, boolean useFolderNotation) {
    String name = getBaseName(t, useFolderNotation);

    // append the transaction's qualifier, if there is one
    Object qualifier = com.xk72.charles.gui.session.TransactionInfo.getQualifier(t);
    if (qualifier != null) {
      // e.g. file name "index.html" with qualifier 2 gives "index.html (2)".
      name += " (" + qualifier + ")";
    }
    return name;
  }

  public static String getBaseName(Transaction transaction, boolean useFolderNotation) {
    String fileName = transaction.getFileName();
    // A null file name gives "<unknown>"; an empty one is shown as a folder, which is the parent's
    // path name plus "/" only with folder notation and a Path parent, and "/" in every other case.
    if (fileName == null) {
      return "<unknown>";
    } else if (fileName.length() == 0) {
      if (useFolderNotation) {
        ModelNode parent = transaction.getParent();
        if (parent instanceof Host) {
          return "/";
        }
        if (parent instanceof Path) {
          return ((Path) parent).getPathName() + "/";
        }
        return "/";
      }
      return "/";
    }
    return fileName;
  }
}

package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;

/**
 * Represents a viewer that is aware of response & request content.
 */
public interface ContentAwareViewer extends TransactionViewer {

  /**
   * Notification of a transaction being shown in this viewer.
   *
   * @param r the request transaction object
   */
  public void restoreViewState(final Transaction r);

  /**
   * Notification of a transaction no longer being shown in this viewer.
   *
   * @param r the request transaction object
   */
  public void saveViewState(final Transaction r);


}

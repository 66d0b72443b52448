package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.model.Transaction;

/**
 * Represents a viewer that is aware of response & request content.
 */
public interface ContentAwareViewer extends TransactionViewer {

  /**
   * Notification of a request being received.
   *
   * @param r the request transaction object
   */
  public void requestReceived(final Transaction r);

  /**
   * Notification of a response being received.
   *
   * @param r the request transaction object
   */
  public void responseReceived(final Transaction r);


}

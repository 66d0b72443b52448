package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;

/**
 * A viewer that is told which forced content type configuration, if any, selected it.
 */
public interface ConfigurableViewer extends TransactionViewer {

  /**
   * Receives the configuration that picked this viewer, when one did.
   */
  public void setContentTypeConfig(ViewerContentTypeConfig contentTypeConfig);
}

package com.xk72.charles.gui.transaction.viewers;

/**
 * A viewer that is told which container shows it, so it can ask the container to refresh.
 */
public interface ViewerLifecycleAware {

  /**
   * The container passed here is the one the viewer may ask to refresh.
   */
  public void attached(ViewerContainer container);

  public void detached(ViewerContainer container);
}

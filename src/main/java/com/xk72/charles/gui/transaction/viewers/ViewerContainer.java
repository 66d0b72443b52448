package com.xk72.charles.gui.transaction.viewers;

/**
 * Marks a component as containing viewer components
 */
public interface ViewerContainer {

  /**
   * Refresh the viewer
   */
  public void refresh();

}

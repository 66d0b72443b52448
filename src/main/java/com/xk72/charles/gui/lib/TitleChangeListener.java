package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Forwards only "title" property changes of a ContentFrame to the tab sync.
 */
class TitleChangeListener implements PropertyChangeListener {

  final TabTitleSync owner;

  TitleChangeListener(TabTitleSync sync) {
    this.owner = sync;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("title")) {
      owner.updateTitle((ContentFrame) evt.getSource(), (String) evt.getNewValue());
    }
  }
}

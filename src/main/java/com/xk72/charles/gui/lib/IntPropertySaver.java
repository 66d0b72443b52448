/*
 * Saves each new value of the observed property as an integer under key in the user interface
 * configuration.
 */
package com.xk72.charles.gui.lib;

import com.renleto.CharlesContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class IntPropertySaver implements PropertyChangeListener {
  final String key;
  final MemoryJSplitPane pane;

  IntPropertySaver(MemoryJSplitPane pane, String key) {
    this.pane = pane;
    this.key = key;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // The new value must be a Number; any other type fails the cast and null fails on intValue.
    Number val = (Number) evt.getNewValue();
    CharlesContext.getInstance().getConfiguration()
    .getUserInterfaceConfiguration().setIntProperty(
        key, val.intValue());
  }
}

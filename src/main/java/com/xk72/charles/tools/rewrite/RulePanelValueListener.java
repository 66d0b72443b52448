/*
 * Calls replaceChanged on the rule panel when text is inserted or removed; changedUpdate, which
 * reports attribute changes only, does nothing.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RulePanelValueListener implements DocumentListener {
  final RewriteRulePanel panel;

  RulePanelValueListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  @Override
  public void changedUpdate(DocumentEvent e) {}

  @Override
  public void insertUpdate(DocumentEvent e) {
    panel.replaceChanged();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    panel.replaceChanged();
  }
}

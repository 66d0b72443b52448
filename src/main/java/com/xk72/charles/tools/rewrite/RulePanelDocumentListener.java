/*
 * Calls matchChanged on the rule panel whenever text is inserted or removed; attribute-only
 * changedUpdate events are ignored because the text is unchanged.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RulePanelDocumentListener implements DocumentListener {
  final RewriteRulePanel panel;

  RulePanelDocumentListener(RewriteRulePanel panel) {
    this.panel = panel;
  }

  @Override
  public void changedUpdate(DocumentEvent e) {}

  @Override
  public void insertUpdate(DocumentEvent e) {
    panel.matchChanged();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    panel.matchChanged();
  }
}

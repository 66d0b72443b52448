/*
 * Copies the name field's full text into the rewrite set after every document change, so the set's
 * name follows typing without waiting for save.
 */
package com.xk72.charles.tools.rewrite;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class RewriteSetNameListener implements DocumentListener {
  final RewriteSet rewriteSet;
  final RewriteSetPanel setPanel;

  RewriteSetNameListener(RewriteSetPanel setPanel, RewriteSet rewriteSet) {
    this.setPanel = setPanel;
    this.rewriteSet = rewriteSet;
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    // changedUpdate does the same, so attribute-only notifications also resync the name.
    rewriteSet.setName(setPanel.nameField.getText());
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    rewriteSet.setName(setPanel.nameField.getText());
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    rewriteSet.setName(setPanel.nameField.getText());
  }
}

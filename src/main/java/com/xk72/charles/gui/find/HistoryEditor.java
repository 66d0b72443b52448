package com.xk72.charles.gui.find;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combo box editor that shows the query text when a SearchHistoryItem is set as its item.
 */
@SuppressWarnings("serial")
class HistoryEditor extends BasicComboBoxEditor {
  final AdvancedFindDialog dialog;

  HistoryEditor(AdvancedFindDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public JTextField createEditorComponent() {
    return new JTextField(20);
  }

  @Override
  public Object getItem() {
    return super.getItem();
  }

  @Override
  public void setItem(Object obj) {
    // A history item is shown as its query text. getItem then yields that text, not the
    // SearchHistoryItem.
    if (obj instanceof SearchHistoryItem)
        super.setItem(((SearchHistoryItem)obj).getQuery());
    else
        super.setItem(obj);
  }
}

package com.xk72.charles.gui.find;

import com.xk72.util.ObjectUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the button pressing the Find button.
 */
@SuppressWarnings("serial")
class FindAction implements ActionListener {
  final AdvancedFindDialog advancedFindDialog;

  FindAction(AdvancedFindDialog advancedFindDialog) {
    this.advancedFindDialog = advancedFindDialog;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (isQueryChanged()) {
        // Entry has been edited. Emulate enter key pressed to add this item to the history.
        advancedFindDialog.input.actionPerformed(new ActionEvent(advancedFindDialog.input.getEditor(), 0, ""));
    }
    advancedFindDialog.search(advancedFindDialog.getOptions());
  }
  
  /**
   * True when the editor text differs from what is selected. For a history entry, its query is
   * compared, since HistoryEditor shows the query text rather than the item.
   */
  private boolean isQueryChanged() {
    Object editorValue = advancedFindDialog.input.getEditor().getItem();
    Object selectedValue = advancedFindDialog.input.getSelectedItem();
    if (selectedValue instanceof SearchHistoryItem)
        return !ObjectUtils.equalsNullSafe(editorValue, ((SearchHistoryItem)selectedValue).getQuery());
    else
        return !ObjectUtils.equalsNullSafe(editorValue, selectedValue);
  }
}

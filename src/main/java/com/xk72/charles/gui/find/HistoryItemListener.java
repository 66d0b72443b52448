/*
 * Pushes the saved FindOptions of a chosen search history entry into the dialog.
 */
package com.xk72.charles.gui.find;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Choosing an earlier search from the history restores its options.
 */
class HistoryItemListener implements ItemListener {
    final AdvancedFindDialog dialog;

    HistoryItemListener(AdvancedFindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Deselect events and any other item type are ignored, so only a newly chosen history
        // entry changes the options.
        if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() instanceof SearchHistoryItem) {
            dialog.setOptions(((SearchHistoryItem) e.getItem()).getOptions());
        }
    }
}

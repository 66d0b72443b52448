package com.xk72.charles.gui.find;

import com.xk72.charles.lib.ConfiguredValueFormatter;

/**
 * Queued with invokeLater when a search ends: shows the hit count, enables the controls again and
 * records the search in the history.
 */
class SearchFinishedTask implements Runnable {
    final DialogSearchCallback owner;
    final FindOptions options;
    final int hitCount;

    SearchFinishedTask(DialogSearchCallback owner, FindOptions options, int hitCount) {
        this.owner = owner;
        this.options = options;
        this.hitCount = hitCount;
    }

    @Override
    public void run() {
        AdvancedFindDialog dialog = owner.dialog;
        // A null cursor falls back to the parent's, undoing any busy cursor.
        dialog.setCursor(null);
        dialog.findButton.setEnabled(true);
        // Next and Previous need at least one hit.
        dialog.nextButton.setEnabled(hitCount > 0);
        dialog.previousButton.setEnabled(hitCount > 0);
        // 1 gives "Found 1 result", 0 gives "Found 0 results".
        dialog.statusLabel.setText("Found " + ConfiguredValueFormatter.getInstance().format(hitCount) + (hitCount == 1 ? " result" : " results"));
        // Searches with null or empty text are not recorded in the history.
        if (options != null && options.getText() != null && !options.getText().isEmpty()) {
            dialog.addToHistory(options, hitCount);
        }
    }
}

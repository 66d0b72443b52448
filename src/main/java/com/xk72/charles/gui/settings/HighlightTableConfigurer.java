/*
 * Sets up the highlight table's columns: columns 0 to 2 go through TableUtils.configureColumns
 * with the argument 5, and column 3 takes whatever width remains.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class HighlightTableConfigurer implements TableCallback {
    final HighlightSettingsPanel panel;

    HighlightTableConfigurer(HighlightSettingsPanel panel) {
        this.panel = panel;
    }

    public void apply(final JTable table) {
        TableUtils.configureColumns(table, new int[] { 0, 1, 2 }, 5);
        TableUtils.fillColumn(table, 3);
    }
}

/*
 * Sizes the category table's two columns in proportion, giving column 0 four tenths and column 1
 * six tenths of the width.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.TableCallback;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

class CategoryTableConfigurer implements TableCallback {
    final HighlightSettingsPanel.CategoryPanel categoryPanel;

    CategoryTableConfigurer(HighlightSettingsPanel.CategoryPanel panel) {
        this.categoryPanel = panel;
    }

    public void apply(final JTable table) {
        // With a table 500 pixels wide the split works out to about 200 and 300 pixels.
        TableUtils.setProportionalColumnWidths(table, new int[] { 0, 1 }, new float[] { 0.4f, 0.6f });
    }
}

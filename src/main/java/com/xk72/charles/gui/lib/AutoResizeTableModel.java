package com.xk72.charles.gui.lib;

/**
 * Marks a table model whose first column is a check box column, sized to fit its check box.
 */
public interface AutoResizeTableModel {
}

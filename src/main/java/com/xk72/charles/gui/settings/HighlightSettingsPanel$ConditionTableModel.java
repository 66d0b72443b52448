/*
 * A two-column model over a category's conditions: the first column names the condition type,
 * followed by the header name for request and response header conditions, and the second gives the
 * value to match, prefixed with "not " when the condition is negated.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

/**
 * The conditions of a highlight category: what is tested (the type, and the header name for
 * header conditions) and the text it is matched against.
 */
class HighlightSettingsPanel$ConditionTableModel extends AbstractRowsTableModel<CategoryConfiguration.CategoryCondition> {

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        CategoryConfiguration.CategoryCondition condition = rows.get(rowIndex);
        if (columnIndex == 0) {
            CategoryConfiguration.ConditionType type = condition.getType();
            if (type == CategoryConfiguration.ConditionType.REQUEST_HEADER || type == CategoryConfiguration.ConditionType.RESPONSE_HEADER) {
                // The type's text and the header name are joined by one space, for example a
                // response header condition on Content-Type ends in " Content-Type".
                return type + " " + condition.getName();
            }
            // A condition with no type gives null instead of the text "null".
            return type != null ? type.toString() : null;
        }
        return (condition.isNegate() ? "not " : "") + condition.getValue();
    }

    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    public String getColumnName(int columnIndex) {
        return columnIndex == 0 ? "Condition" : "Value";
    }

    public CategoryConfiguration.CategoryCondition newRow() {
        return new CategoryConfiguration.CategoryCondition();
    }
}

/*
 * Table model for highlight categories: each row is a Category shown as three columns, its color,
 * its location and its conditions joined into one line. Column 0 is typed as Color, so the table
 * draws it with the Color renderer that the highlight panel registers, and the other two columns
 * display as strings.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.gui.lib.AbstractRowsTableModel;

import java.awt.Color;
import java.util.List;

class HighlightSettingsPanel$CategoryTableModel extends AbstractRowsTableModel<CategoryConfiguration.Category> {
    public int getColumnCount() {
        return 3;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        CategoryConfiguration.Category category = rows.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return category.getColor();
            case 1:
                return category.getLocation();
            case 2:
                return conditionsToText(category.getConditions());
        }
        // Any column outside 0 to 2 falls through to null.
        return null;
    }

    /**
     * Returns null for a null or empty list and the single condition's text for one condition;
     * otherwise it joins each condition's toString with " and ", so conditions A and B become "A
     * and B".
     */
    private String conditionsToText(List<CategoryConfiguration.CategoryCondition> conditions) {
        if (conditions == null) {
            return null;
        } else {
            switch (conditions.size()) {
                case 0:
                    return null;
                case 1:
                    return conditions.get(0).toString();
                default:
                    boolean first = true;
                    StringBuilder conditionsText = new StringBuilder();
                    for (CategoryConfiguration.CategoryCondition condition : conditions) {
                        // The flag puts the separator before every condition but the first, so no
                        // leading or trailing " and " appears.
                        if (first) {
                            first = false;
                        } else {
                            conditionsText.append(" and ");
                        }
                        conditionsText.append(condition);
                    }
                    return conditionsText.toString();
            }
        }
    }

    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Color.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
        }
        return null;
    }

    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Color";
            case 1:
                return "Location";
            case 2:
                return "Conditions";
        }
        return null;
    }

    public CategoryConfiguration.Category newRow() {
        return new CategoryConfiguration.Category();
    }
}

/*
 * Searches the session table by comparing a pattern with the text each visible column would render
 * for a node, so matches follow what the user sees rather than raw values. Only columns whose
 * renderer produces a JLabel take part. The first column that matches ends the search for that
 * node.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.navigator.NavigatorSource;
import com.xk72.charles.gui.navigator.NavigatorTable;
import com.xk72.charles.gui.navigator.NodeTextMatcher;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableCellTextSearcher extends NavigatorTable<ModelNode> {
    public TableCellTextSearcher(NavigatorSource<ModelNode> source) {
        super(source, ModelNode.class);
    }

    @Override
    protected <S>  boolean matches(NodeTextMatcher<S> matcher, S pattern, ModelNode node) {
        // match against the text each column's renderer would display
        Enumeration columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            TableColumn column = (TableColumn) columns.nextElement();
            // The value is fetched by model index and node rather than by row, so the node does
            // not need to be on screen. This needs the table model to be a
            // SessionSequenceTableModel.
            Object value = ((SessionSequenceTableModel) table.getModel()).getValueAt(column.getModelIndex(), node);
            TableCellRenderer renderer = column.getCellRenderer();
            // A column without its own renderer uses the table's default renderer for the column's
            // class.
            if (renderer == null)
                renderer = table.getDefaultRenderer(table.getModel().getColumnClass(column.getModelIndex()));
            // Row and column -1 are passed because the node has no fixed view position here.
            Component component = renderer.getTableCellRendererComponent(table, value, false, false, -1, -1);
            if (component instanceof JLabel) {
                String text = ((JLabel) component).getText();
                if (text != null && matcher.accept(pattern, text))
                    return true;
            }
        }
        return false;
    }
}

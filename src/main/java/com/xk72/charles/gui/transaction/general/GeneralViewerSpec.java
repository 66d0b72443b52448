/*
 * Model side of a general panel: subclasses supply the tree model, fill it from selected nodes and
 * clear it, sharing one ConfiguredValueFormatter for dates and progress ranges.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.model.ModelNode;

import java.util.Date;

public abstract class GeneralViewerSpec {
    protected final ValueFormatter formatter = new ConfiguredValueFormatter();

    public abstract void clear();

    public abstract TreeTableModel createTreeModel();

    public abstract void setNodes(ModelNode[] nodes);

    protected String formatRange(long start, long finish) {
        return formatter.formatProgress(start, finish);
    }

    protected String formatDate(Date date) {
        return formatter.formatDateTime(date);
    }

}

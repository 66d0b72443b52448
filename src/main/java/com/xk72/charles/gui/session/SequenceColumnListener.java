/*
 * Column model listener that refilters the sequence view whenever a column is added or removed,
 * since those change which text the filter can match.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.session.list.SessionNodeList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * The sequence text filter matches the shown columns, so adding or removing a column refilters.
 */
class SequenceColumnListener implements TableColumnModelListener {

    final AbstractSessionFrame frame;
    final SessionNodeList nodeList;

    SequenceColumnListener(AbstractSessionFrame frame, SessionNodeList nodeList) {
        this.frame = frame;
        this.nodeList = nodeList;
    }

    @Override
    public void columnAdded(TableColumnModelEvent e) {
        // A newly added column can make rows match that were hidden before.
        frame.applySequenceFilter();
    }

    @Override
    public void columnRemoved(TableColumnModelEvent e) {
        // Removing a column can hide rows that matched only on that column.
        frame.applySequenceFilter();
    }

    /**
     * Moving a column does not change which columns are shown, so the filter result stays the
     * same.
     */
    @Override
    public void columnMoved(TableColumnModelEvent e) {
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
    }

    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
    }
}

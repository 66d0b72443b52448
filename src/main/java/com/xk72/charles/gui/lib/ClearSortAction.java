/*
 * Header popup action that clears every sort key, which returns the rows to model order. It
 * dereferences the listener's sorter, so it needs a table built with a row sorter.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.RowSorter;

class ClearSortAction extends AbstractAction {

    final TableHeaderPopupListener headerListener;

    ClearSortAction(TableHeaderPopupListener _headerListener, String text) {
        super(text);
        headerListener = _headerListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An empty key list means unsorted. The typed empty list satisfies setSortKeys' generic
        // parameter.
        headerListener.sorter.setSortKeys(Collections.<RowSorter.SortKey>emptyList());
    }
}

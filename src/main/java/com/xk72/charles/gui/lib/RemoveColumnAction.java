/*
 * Header popup action that removes a custom column from the extensible session table model. The
 * column index is fixed when the action is built and passed to removeColumn unchanged.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RemoveColumnAction extends AbstractAction {

    final ExtensibleSessionSequenceTableModel etm;
    final int column;
    final TableHeaderPopupListener headerListener;

    RemoveColumnAction(TableHeaderPopupListener _headerListener, String text, ExtensibleSessionSequenceTableModel etm, int column) {
        super(text);
        headerListener = _headerListener;
        this.etm = etm;
        this.column = column;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        etm.removeColumn(column);
    }
}

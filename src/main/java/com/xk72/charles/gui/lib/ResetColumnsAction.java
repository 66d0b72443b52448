/*
 * Header popup action that asks the popup's table to clear its stored column layout.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetColumnsAction extends AbstractAction {

    final TableHeaderPopupListener headerListener;

    ResetColumnsAction(TableHeaderPopupListener _headerListener, String text) {
        super(text);
        headerListener = _headerListener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        headerListener.table.resetColumns();
    }
}

/*
 * Header popup action that asks the user for a new custom column. It builds a two-row form with a
 * combo box of every ExtensibleSessionSequenceTableModel.ColumnType and a free-text header field.
 * It shows the form in an OK/Cancel dialog owned by the main frame. The model and both input
 * components go to CustomColumnAddListener, so the entered values are read from the live
 * components and not copied here.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;


import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class CustomColumnAddAction extends AbstractAction {

    final ExtensibleSessionSequenceTableModel etm;
    final TableHeaderPopupListener headerListener;

    CustomColumnAddAction(TableHeaderPopupListener _headerListener, String text, ExtensibleSessionSequenceTableModel etm) {
        super(text);
        headerListener = _headerListener;
        this.etm = etm;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JPanel p = new JPanel();
        p.setLayout(FormUtils.createFormLayout());

        p.add(new JLabel("Type"));
        JComboBox type = new JComboBox<>(ExtensibleSessionSequenceTableModel.ColumnType.values());
        p.add(type);

        p.add(new JLabel("Header"));
        JTextField headerText = new JTextField();
        p.add(headerText);

        DialogUtils.showOkCancelDialog("Details", p, new CustomColumnAddListener(etm, type, headerText), CharlesFrame.getMainFrame());

    }
}

/*
 * When its action fires, builds a custom column from the combo box's selected type and the text
 * field's parameter, and adds it to the session table model.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.ColumnType;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.CustomColumn;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

class CustomColumnAddListener implements ActionListener {
	final ExtensibleSessionSequenceTableModel model;
	final JComboBox typeBox;
	final JTextField parameterField;
	
	CustomColumnAddListener(ExtensibleSessionSequenceTableModel model,JComboBox typeBox,JTextField parameterField) {
		this.model = model;
		this.typeBox = typeBox;
		this.parameterField = parameterField;
	}

	public void actionPerformed(ActionEvent e) {
		CustomColumn cc = new CustomColumn();
		// The cast expects the combo box to hold ColumnType values, as the header popup fills it
		// with ColumnType.values().
		cc.setType((ColumnType) typeBox.getSelectedItem());
		cc.setParameter(parameterField.getText());
		model.addColumn(cc);
	}
}

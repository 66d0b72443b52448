/*
 * Handles the Add button of an editable table: it creates a new row from the table's RowTableModel
 * and either hands it to a RowEditor or inserts it directly and starts editing it.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

class AddRowListener implements ActionListener{

		AddRowListener(JTable table, RowEditor rowEditor, int editColumn) {
			super();
			this.table = table;
			this.rowEditor = rowEditor;
			this.editColumn = editColumn;
		}
		final JTable table;
		final RowEditor rowEditor;
		final int editColumn;

		@Override
		@SuppressWarnings("unchecked")
		public void actionPerformed(ActionEvent e)
		{
			final RowTableModel mod=(RowTableModel) (table.getModel());
			// With a RowEditor, the new row and the model are passed to it, and the table's
			// selection and editing are left alone here.
			if (rowEditor!=null)
				rowEditor.newRow(mod.newRow(),mod);
			else
			{
				// Any edit in progress is stopped first so its value is committed before the new
				// row changes the model.
				TableCellEditor editor=table.getCellEditor();
				if (editor!=null)
					editor.stopCellEditing();
				int addIndex=mod.addRow(mod.newRow());
				// A negative index from addRow means no row was added, so nothing is selected or
				// edited.
				if (addIndex>=0)
				{
					table.grabFocus();
					// An editColumn of -1 means the new row is neither selected nor edited.
					if (editColumn!=-1)
					{
						table.changeSelection(addIndex,editColumn,false,false);
						table.editCellAt(addIndex,editColumn);
						TableCellEditor editor2=table.getCellEditor();
						// A text editor gets its content selected and focus so typing replaces the
						// initial value.
						if (editor2 instanceof DefaultCellEditor)
						{
							Component comp=((DefaultCellEditor) editor2).getComponent();
							if (comp instanceof JTextComponent)
								((JTextComponent) comp).selectAll();
							if (comp instanceof JComponent)
								((JComponent) comp).grabFocus();
						}
					}
				}
			}
		}
	}

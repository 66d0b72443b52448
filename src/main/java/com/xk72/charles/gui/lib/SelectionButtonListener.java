/*
 * Enables the Up and Down buttons while the table has a selected row and disables them otherwise.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionButtonListener implements ListSelectionListener{

		final JTable table;
		final JButton upButton;
		final JButton downButton;
		SelectionButtonListener(JTable table, JButton upButton,
				JButton downButton) {
			super();
			this.table = table;
			this.upButton = upButton;
			this.downButton = downButton;
		}
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Events fired while a selection is still being adjusted are skipped, so the buttons
			// update once the selection settles.
			if (!e.getValueIsAdjusting())
			{
				int row=table.getSelectedRow();
				upButton.setEnabled(row!=-1);
				downButton.setEnabled(row!=-1);
			}
		}
	}

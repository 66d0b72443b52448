/*
 * Follows a table's enabled property and sets the Up and Down buttons to match.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;

class EnabledButtonListener implements PropertyChangeListener{

		final JTable table;
		final JButton upButton;
		final JButton downButton;

		EnabledButtonListener(JTable table, JButton upButton,
				JButton downButton) {
			super();
			this.table = table;
			this.upButton = upButton;
			this.downButton = downButton;
		}

		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// When the table becomes enabled, the buttons are enabled only if a row is selected;
			// when it is disabled, both are disabled regardless of selection. The new value is
			// unboxed, so it must be a non-null Boolean.
			if ((Boolean) e.getNewValue())
			{
				int row=table.getSelectedRow();
				upButton.setEnabled(row!=-1);
				downButton.setEnabled(row!=-1);
			}
			else
			{
				upButton.setEnabled(false);
				downButton.setEnabled(false);
			}
		}
	}

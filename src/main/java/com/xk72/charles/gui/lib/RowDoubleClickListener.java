/*
 * On a double or later click over a table row, opens that row in the binding's RowEditor.
 */
package com.xk72.charles.gui.lib;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowDoubleClickListener extends MouseAdapter{

		RowDoubleClickListener(ValueBinding pan) {
			super();
			panel = pan;
		}

		final ValueBinding<?> panel;

		@Override
		@SuppressWarnings("unchecked")
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount()>1)
			{
				int row=panel.table.rowAtPoint(e.getPoint());
				// A click below the last row hits no row and is ignored.
				if (row==-1)
					return;
				panel.rowEditor.editRow(row,(RowTableModel) panel.model);
			}
		}
	}

/*
 * When rows are inserted into the model, focuses the table and selects exactly the inserted rows.
 */
package com.xk72.charles.gui.lib;

import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class InsertSelectionListener implements TableModelListener{

		InsertSelectionListener(ValueBinding pan) {
			this.panel = pan;
		}
		final ValueBinding panel;
		
		@Override
		public void tableChanged(TableModelEvent e)
		{
			if (e.getType()==TableModelEvent.INSERT)
			{
				panel.table.grabFocus();
				ListSelectionModel lsm=panel.table.getSelectionModel();
				// The event's first and last row are used directly as the selection interval,
				// replacing any earlier selection.
				lsm.setSelectionInterval(e.getFirstRow(),e.getLastRow());
			}
		}
	}

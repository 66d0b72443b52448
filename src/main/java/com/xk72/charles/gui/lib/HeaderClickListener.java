/*
 * Mouse listener on a table header that sorts the model when the header of the model's first
 * column is pressed.
 */
package com.xk72.charles.gui.lib;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HeaderClickListener extends MouseAdapter{

		HeaderClickListener(ValueBinding pan, RowTableModel mod) {
			super();
			panel = pan;
			rowModel = mod;
		}

		final RowTableModel rowModel;
		final ValueBinding panel;
		@Override
		public void mousePressed(MouseEvent e)
		{
			Point p=new Point(e.getX(),e.getY());

			int col=panel.table.columnAtPoint(p);

			// The view column is converted to its model index, so dragging columns into another
			// order does not change which header sorts.
			if ((col!=-1)&&(panel.table.convertColumnIndexToModel(col)==0))
				((SortableModel) rowModel).sort();
		}
	}

/*
 * Builds and shows a context menu on the table header when a press or release is the popup
 * trigger. The menu lists, in order: clear sort, add or delete custom columns for session tables,
 * reset saved column states, and one check box per column to show or hide it. Press and release
 * also set and clear the table's resizingColumns flag.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class TableHeaderPopupListener extends MouseAdapter {
	final MemoryJTable table;
	final RowSorter sorter;
	
	TableHeaderPopupListener(MemoryJTable rg,RowSorter sorter) {
		table = rg;
		this.sorter = sorter;
	}

	/**
	 * The popup trigger is checked on both press and release because platforms differ on which
	 * event carries it.
	 */
	public void mousePressed(final MouseEvent ev) {
		table.resizingColumns = true;
		if(ev.isPopupTrigger()) {
			showHeaderPopup(ev);
			ev.consume();
		}
	}

	public void mouseReleased(final MouseEvent ev) {
		table.resizingColumns = false;
		if(ev.isPopupTrigger()) {
			showHeaderPopup(ev);
			ev.consume();
		}
	}

	private void showHeaderPopup(final MouseEvent ev) {
		JPopupMenu pop = new JPopupMenu();
		// First any sorting options
		if(sorter != null && table.sorted) {
			JMenuItem clearSort = new JMenuItem("Clear Sort") {
				// Overriding fireActionPerformed runs the action directly instead of notifying
				// action listeners.
				public void fireActionPerformed(ActionEvent anEvent) {
					sorter.setSortKeys(Collections.emptyList());
				}
			};
			pop.add(clearSort);
			pop.addSeparator();
		}

        TableModel tmodel = table.getModel();
		if(tmodel instanceof ExtensibleSessionSequenceTableModel) {
			// Add in entries relating to custom columns
			final ExtensibleSessionSequenceTableModel sessionModel = (ExtensibleSessionSequenceTableModel)tmodel;
			// A click outside any column gives -1, which converts to model index -1 and so never
			// offers Delete.
			int index = table.columnAtPoint(ev.getPoint());
			final int mindex = table.convertColumnIndexToModel(index);
			// We can always add columns.
			JMenuItem addColumn = new JMenuItem("New Custom Header Column") {
				public void fireActionPerformed(ActionEvent ev) {
					JComboBox typeBox = new JComboBox(ExtensibleSessionSequenceTableModel.ColumnType.values());
					JTextField param = new JTextField();
					OKCancelDialog<Void> dlg = new OKCancelDialog<Void>(table,
							"New Column",false,new Object[] {typeBox,"Parameter",param},
							new CustomColumnAddListener(sessionModel,typeBox,param));
			        dlg.pack();
			        dlg.setVisible(true);
				}
			};
			pop.add(addColumn);
			// Model indexes at or past the base column count belong to custom columns. For
			// example, with 10 base columns, model index 12 can be deleted.
			if(mindex >= sessionModel.getBaseColumnCount()) {
				// Custom column so we can also delete it
				JMenuItem deleteColumn = new JMenuItem("Delete Custom Column") {
					public void fireActionPerformed(ActionEvent ev) {
						sessionModel.removeColumn(mindex);
					}
				};
				pop.add(deleteColumn);
			}
			pop.addSeparator();
		}
		if(table.columnStates != null && table.columnStates.isInitialised()) {
			// If the column states were initialised we can reset the columns
			JMenuItem reset = new JMenuItem("Reset Columns") {
				public void fireActionPerformed(ActionEvent ev) {
					table.columnStates.reset();
				}
			};
			pop.add(reset);
			pop.addSeparator();
		}

		// One check box per column toggles its visibility
		int[] positions = null;
		// The initial check states come from the column states if they were initialised, else from
		// the model's initial positions, else every column is shown. A negative position means
		// hidden.
		if(table.columnStates != null && table.columnStates.isInitialised())
			positions = table.columnStates.positions;
		else if(tmodel instanceof ColumnPositionsTableModel)
			positions = ((ColumnPositionsTableModel)tmodel).getInitialPositions();
		final TableColumnModel tablemodel = table.getColumnModel();
		for(int i = 0;i < table.columns.length;i++) {
			if(table.columns[i] != null) {
				final TableColumn tc = table.columns[i];
				String name = tmodel instanceof ColumnPositionsTableModel ?
						((ColumnPositionsTableModel)tmodel).getColumnFullName(tc.getModelIndex()) :
						(String)tc.getHeaderValue();
				boolean show = positions == null || positions[i] >= 0;
				JCheckBoxMenuItem it = new JCheckBoxMenuItem(name,show);
				// Each check box gets its own listener bound to its column, so toggling it adds or
				// removes only that column in the view.
				it.addItemListener(new ColumnVisibilityListener(tablemodel,tc));
				pop.add(it);
			}
		}
		
		pop.show((Component)ev.getSource(),ev.getX(),ev.getY());
	}

}

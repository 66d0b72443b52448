/*
 * Watches a table's tableCellEditor property and attaches an EditorStateListener, built around
 * this listener, to each new cell editor.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

class EditorChangeListener implements PropertyChangeListener{

		final CellEditorListener editorListener;

		EditorChangeListener(JButton removeButton, JTable table) {
			super();
			button = removeButton;
			this.table = table;
			// One editor listener instance is created here and reused for every editor the table
			// installs.
			this.editorListener=new EditorStateListener(this);
		}

		final JButton button;
		
		final JTable table;
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			TableCellEditor editor=(TableCellEditor) e.getNewValue();
			// The new value is null when the table stops editing, so only a non-null editor gets
			// the listener.
			if (editor!=null)
				editor.addCellEditorListener(editorListener);
		}
	}

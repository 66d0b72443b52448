package com.xk72.charles.gui.lib;

import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * When a cell edit ends, sets the Remove button by the selection again.
 */
class EditorStateListener implements CellEditorListener {
	final EditorChangeListener owner;

	EditorStateListener(EditorChangeListener owner) {
		this.owner = owner;
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		update();
	}

	@Override
	public void editingCanceled(ChangeEvent e) {
		update();
	}

	private void update() {
		// A disabled table keeps Remove off, whatever the selection.
		owner.button.setEnabled(owner.table.isEnabled() && ValueBinding.hasRemovableSelection(owner.table));
	}
}

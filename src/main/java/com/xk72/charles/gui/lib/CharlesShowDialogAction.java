package com.xk72.charles.gui.lib;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the dialog that createDialog makes; while that dialog is still open the action brings it
 * to the front instead of making another.
 */
public abstract class CharlesShowDialogAction extends AbstractAction {
	private Window dialog;

	public CharlesShowDialogAction(String name) {
		super(name);
	}

	/**
	 * Makes the dialog to show, or returns null when there is nothing to show.
	 */
	public abstract Window createDialog(ActionEvent event);

	@Override
	public void actionPerformed(ActionEvent event) {
		// A disposed or hidden dialog is not reused; a new one is created.
		if (dialog != null && dialog.isDisplayable() && dialog.isVisible()) {
			dialog.toFront();
			return;
		}
		dialog = createDialog(event);
		// createDialog may return null; the old reference is dropped then as well.
		if (dialog != null) {
			dialog.setVisible(true);
		}
	}
}

/*
 * Turns off the owning panel's save prompt if the user confirms with the check box ticked.
 */
package com.xk72.charles.gui.lib;

class DisablePromptListener implements PromptCallback {
	final PanelCloseVetoListener parent;
	
	DisablePromptListener(PanelCloseVetoListener rg) {
		parent = rg;
	}

	@Override
	public void onConfirmed(boolean checked) {
		if(checked)
			parent.panel.setPromptToSave(false);
	}
}

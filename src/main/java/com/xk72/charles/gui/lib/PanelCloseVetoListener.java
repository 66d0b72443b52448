/*
 * Vetoes closing of a savable panel unless unsaved changes are saved or discarded and the panel's
 * close step succeeds. The prompt can carry a don't-show-again option.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JOptionPane;

class PanelCloseVetoListener implements VetoableChangeListener {
	final SavableJPanel panel;

	PanelCloseVetoListener(SavableJPanel panel) {
		this.panel = panel;
	}

	public void vetoableChange(PropertyChangeEvent ev)
			throws PropertyVetoException {
		if(ev.getPropertyName().equals("closed")) {
			if(ev.getNewValue().equals(Boolean.TRUE)) {
				if(panel.isDirty() && panel.isPromptToSave()) {
					DisablePromptListener dp;
					// A callback is passed only when the panel allows it, so ticking the box turns
					// off future save prompts for this panel.
					if(panel.showDontShowPrompt())
						dp = new DisablePromptListener(this);
					else
						dp = null;
					Object[] options = {"Save", "Don't Save", "Cancel"};
					int n = ExtendedJOptionPane.showOptions(panel,
							"There are unsaved changed to \"" + panel.getName() + "\".\nDo you wish to save changes?",
							"Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION, 
							JOptionPane.WARNING_MESSAGE, null,
							options,options[0],dp);
					// 0 is Save, which is vetoed if saving fails; 1 is Don't Save. Any other
					// result vetoes the close.
					if(n == 0) {
						boolean saved = panel.save(false);
						if(!saved)
							throw new PropertyVetoException("Cancelled", ev);
					}
					else if(n != 1)
						throw new PropertyVetoException("Cancelled", ev);
				}
				// Now any final actions
				if(!panel.close())
					throw new PropertyVetoException("Cancelled", ev);
			}
		}
	}
}

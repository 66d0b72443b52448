/*
 * Guards the closing of a savable internal frame. On a close request it asks whether to save
 * unsaved changes, then runs the frame's own close step. It vetoes the close if any step is
 * cancelled or fails.
 */
package com.xk72.charles.gui.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

class FrameCloseVetoListener implements VetoableChangeListener {
	final SavableJInternalFrame frame;
	
	FrameCloseVetoListener(SavableJInternalFrame frame) {
		this.frame = frame;
	}

	public void vetoableChange(PropertyChangeEvent ev) throws PropertyVetoException {
		if(ev.getPropertyName().equals(JInternalFrame.IS_CLOSED_PROPERTY)) {
			if(ev.getNewValue().equals(Boolean.TRUE)) {
				if(frame.isDirty() && frame.isPromptToSave()) {
					Object[] options = {"Save", "Don't Save", "Cancel"};
					// Answer 0 is Save and 1 is Don't Save. Any other value, such as Cancel,
					// throws a veto. A save that returns false also vetoes.
					int n = ExtendedJOptionPane.showOptions(frame,
							"There are unsaved changed to \"" + frame.getTitle() + "\". Do you wish to save changes?",
							"Unsaved Changes", JOptionPane.YES_NO_CANCEL_OPTION, 
							JOptionPane.WARNING_MESSAGE, null,options,options[0]);
					if(n == 0) {
						boolean saved = frame.save(false);
						if(!saved)
							throw new PropertyVetoException("Cancelled", ev);
					}
					else if(n != 1)
						throw new PropertyVetoException("Cancelled", ev);
				}
				// Now any final actions
				if(!frame.close())
					throw new PropertyVetoException("Cancelled", ev);
			}
		}
	}
}

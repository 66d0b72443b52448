/*
 * Starts or stops recording from a menu checkbox. Stopping clears the recording session. Starting
 * records into the selected session frame, or runs the new-session action when no session frame is
 * selected.
 */
package com.xk72.charles.gui;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.ContentFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;

import java.awt.CheckboxMenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SessionToggleItemListener implements ItemListener {
	final CharlesContext context;
	final CheckboxMenuItem checkbox;
	final CharlesFrame frame;

	SessionToggleItemListener(CharlesContext context, CheckboxMenuItem checkbox, CharlesFrame frame) {
		this.context = context;
		this.checkbox = checkbox;
		this.frame = frame;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (context.getProxyManager().getRecordingSession() != null) {
			context.getProxyManager().setRecordingSession((Session)null);
			// Each branch sets the checkbox state itself instead of taking it from the event.
			checkbox.setState(false);
		} else {
			ContentFrame contentFrame = frame.getSelectedFrame();
			if (contentFrame == null || !(contentFrame instanceof SessionFrame))
			{
				// Builds an ActionEvent from the item event's source and id, with a null command,
				// to run the frame's new-session action; the checkbox is ticked once that returns.
				frame.newSessionAction.actionPerformed(new ActionEvent(e.getSource(), e.getID(), null));
				checkbox.setState(true);
			}
			else
			{
				context.getProxyManager().setRecordingSession(((SessionFrame)contentFrame).getSession());
				checkbox.setState(true);
			}
		}
	}
};

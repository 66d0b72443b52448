/*
 * Turns session events into internal frames on the main window, choosing a validator frame for
 * validator sessions and a plain session frame otherwise.
 */
package com.xk72.charles.gui;

import com.renleto.SessionListener;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.SessionFrame;
import com.xk72.charles.model.Session;
import com.xk72.charles.validator.ValidatorSession;
import com.xk72.charles.validator.gui.ValidatorSessionFrame;

import java.io.File;

class SessionFrameFactory implements SessionListener {
	final CharlesFrame frame;

	SessionFrameFactory(CharlesFrame frame) {
		this.frame = frame;
	}

	@Override
	public void fileLoaded(Session session, File file) {
		// Makes the same choice as sessionAdded, but also passes the file to the frame's
		// constructor.
		AbstractSessionFrame sessionFrame;
		if (session instanceof ValidatorSession)
			sessionFrame = new ValidatorSessionFrame((ValidatorSession)session, file);
		else
			sessionFrame = new SessionFrame(session, file);
		frame.addFrame(sessionFrame);
	}

	@Override
	public void sessionAdded(Session session) {
		AbstractSessionFrame sessionFrame;
		if (session instanceof ValidatorSession) {
			sessionFrame = new ValidatorSessionFrame((ValidatorSession) session);
		} else {
			sessionFrame = new SessionFrame(session);
		}
		frame.addFrame(sessionFrame);
	}

	@Override
	public void sessionLoaded(Session session) {
		// Unlike the other two callbacks, this makes no validator check, so every loaded session
		// gets a plain SessionFrame.
		SessionFrame sessionFrame = new SessionFrame(session);
		frame.addFrame(sessionFrame);
	}
}

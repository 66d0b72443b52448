/*
 * Shows, on the event thread, a message with the published Gist's URL, optionally letting the user
 * switch such messages off.
 */
package com.xk72.charles.publish;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;

class PublishedNotification implements Runnable {

	final CharlesContext context;
	final Gist gist;
	final GistUploadTask uploadTask;

	PublishedNotification(GistUploadTask uploadTask, CharlesContext context, Gist gist) {
		this.uploadTask = uploadTask;
		this.context = context;
		this.gist = gist;
	}

	@Override
	public void run() {
		NotificationCallback notificationCallback = null;
		// A callback is attached only when the message is optional, letting the user turn it off;
		// with alwaysNotify none is passed and the message cannot be disabled.
		if (!uploadTask.alwaysNotify) {
			notificationCallback = new NotificationCallback(this);
		}
		ExtendedJOptionPane.showMessage(ActiveWindowFinder.getActiveWindow2(), "Gist published at " + gist.getHtmlUrl(), "Gist Published", JOptionPane.INFORMATION_MESSAGE, notificationCallback);
	}
}

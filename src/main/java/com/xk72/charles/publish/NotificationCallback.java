/*
 * Saves the user's choice to stop seeing the published-Gist message, by marking its key as already
 * warned when they tick disable.
 */
package com.xk72.charles.publish;

import com.xk72.charles.gui.lib.PromptCallback;

class NotificationCallback implements PromptCallback {

	final PublishedNotification notification;

	NotificationCallback(PublishedNotification notification) {
		this.notification = notification;
	}

	@Override
	public void onConfirmed(boolean disable) {
		if (disable) {
			notification.context.getConfiguration().getUserInterfaceConfiguration().changeWarned(
					"publish.gist.url", true);
		}
	}
}

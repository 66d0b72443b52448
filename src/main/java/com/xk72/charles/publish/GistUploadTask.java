/*
 * Uploads the prepared Gist off the event thread, then either opens it in the browser or queues a
 * message with its URL, depending on settings and on whether the user has turned that message off.
 * Failures are logged and shown as an error. The wait cursor reset is queued on the event thread
 * in every case.
 */
package com.xk72.charles.publish;

import com.renleto.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.util.BrowserLauncher;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.service.GistService;

class GistUploadTask implements Runnable {
	final GitHubClient client;
	final Gist gist;
	final GistIntegrationConfiguration configuration;
	final boolean alwaysNotify;
	final GistPublisher publisher;

	GistUploadTask(GistPublisher publisher, GitHubClient client, Gist gist, GistIntegrationConfiguration configuration, boolean alwaysNotify) {
		this.publisher = publisher;
		this.client = client;
		this.gist = gist;
		this.configuration = configuration;
		this.alwaysNotify = alwaysNotify;
	}

	@Override
	public void run() {
		CharlesContext context = CharlesContext.getInstance();
		try {
			GistService gistService = new GistService(client);
			// The Gist returned by the service is the one whose HTML URL is opened or shown.
			final Gist gist = gistService.createGist(this.gist);
            if (configuration.isOpenGist()) {
                BrowserLauncher.open(gist.getHtmlUrl());
            } else if (alwaysNotify || !context.getConfiguration().getUserInterfaceConfiguration().alreadyWarned("publish.gist.url")) {
                // The message is skipped once the user has switched it off, unless alwaysNotify is
                // set.
                SwingUtilities.invokeLater(new PublishedNotification(this, context, gist));
            }
        } catch (Exception e) {
            GistPublisher.LOG.log(Level.WARNING, "Failed to publish Gist", e);
            context.error("Failed to publish Gist.\nPlease check you are connected to the internet and your Gist integration settings are correct.");
        } finally {
            // Queued after success and after failure alike, so the wait cursor is always reset.
            SwingUtilities.invokeLater(new ClearCursorTask(this));
        }
    }

}

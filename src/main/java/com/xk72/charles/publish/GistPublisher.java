/*
 * Gathers the transactions to publish, checks for an auth token and a size limit, then builds a
 * Gist and hands it to a background upload. publish() runs on the caller's thread up to setting
 * the wait cursor. GistUploadTask performs the upload and then queues the cursor reset. The static
 * helpers are used by GistContentBuilder to build each file's text and to skip empty files.
 */
package com.xk72.charles.publish;

import com.renleto.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionStartTimeComparator;
import com.xk72.proxy.Fields;
import com.xk72.util.BackgroundExecutor;

import java.awt.Cursor;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.eclipse.egit.github.core.Gist;
import org.eclipse.egit.github.core.GistFile;
import org.eclipse.egit.github.core.client.GitHubClient;

public class GistPublisher {

	private static final long MEGABYTE = 1024L * 1024L;
	final static Logger LOG = Logger.getLogger("com.xk72.charles.publish.Publisher");
	private static final String GIST_URL_SETTING_KEY = "publish.gist.url";

	protected final List<Transaction> transactions;

	public GistPublisher(Transaction transaction) {
		this(Collections.singletonList(transaction));
	}

	public GistPublisher(List<Transaction> transactions) {
		this.transactions = transactions;
	}

	/**
	 * Collects every transaction under the given nodes and sorts them by start time, so the Gist's
	 * files are numbered in time order.
	 */
	public GistPublisher(ModelNode[] nodes) {
		TransactionCollector transactionCollector = new TransactionCollector();
		transactionCollector.collectAll(nodes);
		List<Transaction> transactions = transactionCollector.getTransactions();
		Collections.sort(transactions, new TransactionStartTimeComparator());
		this.transactions = transactions;
	}

	public void publish() {
		if (transactions.isEmpty()) {
			return;
		}

		final GistIntegrationConfiguration gistIntegrationConfiguration = CharlesContext.getInstance()
				.getConfiguration().getGistIntegrationConfiguration();
		// A missing token stops publishing with a prompt to authorize in the settings.
		boolean alwaysNotify = gistIntegrationConfiguration.getAuthToken() == null;
		if (alwaysNotify) {
			ExtendedJOptionPane.showMessage(ActiveWindowFinder.getActiveWindow2(), "You must authorize Charles to publish Gists using your GitHub account in the Publish Gist Settings in the Tools menu.", "Publish Gist", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		long publishSize = 0;
		for (Transaction t : transactions) {
			publishSize = publishSize + t.getRequestSize() + t.getResponseSize();
			// The running total is checked after each transaction, so publishing stops at the
			// first one that passes the limit; the limit is in megabytes, e.g. 2 allows 2,097,152
			// bytes.
			if (publishSize > gistIntegrationConfiguration.getPublishLimit() * MEGABYTE) {
				CharlesContext.getInstance().info("Gist publish aborted", "The size of the selected transaction(s) was greater than the configured maximum publish size");
				return;
			}
		}

		final GitHubClient gitHubClient;
		if (gistIntegrationConfiguration.isEnterpriseGitHub()) {
			URI enterpriseURI = gistIntegrationConfiguration.getEnterpriseURI();
			// Enterprise servers use the configured URI's host and port, with the scheme
			// defaulting to https when the URI has none.
			gitHubClient = new GitHubClient(enterpriseURI.getHost(), enterpriseURI.getPort(), enterpriseURI.getScheme()
					== null ? "https" : enterpriseURI.getScheme());
		} else {
			gitHubClient = new GitHubClient();
		}

		if (gistIntegrationConfiguration.getAuthToken() != null) {
			gitHubClient.setOAuth2Token(gistIntegrationConfiguration.getAuthToken());
		}
		gitHubClient.setUserAgent("Charles Proxy");

		final Gist gist = new Gist();
		gist.setPublic(!gistIntegrationConfiguration.isSecret());

		final GistContentBuilder gistContentBuilder = new GistContentBuilder(transactions);
		gist.setDescription(gistContentBuilder.describe());
		gist.setFiles(gistContentBuilder.buildFiles());

		// The wait cursor goes on before the upload is queued; ClearCursorTask clears it on the
		// event thread whether the upload succeeds or fails.
		CharlesFrame.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		BackgroundExecutor.execute(new GistUploadTask(this, gitHubClient, gist, gistIntegrationConfiguration, alwaysNotify));
	}

	/**
	 * Adds a file only when its content is non-null and non-empty, so a side with neither header
	 * nor body gets no file.
	 */
	static void putFileIfPresent(Map<String, GistFile> files, String names, String content) {
		if (content != null && content.length() > 0) {
			GistFile gistFile = new GistFile();
			gistFile.setContent(content);
			files.put(names, gistFile);
		}
	}

	/**
	 * Concatenates the header's text and the body, treating either null as nothing; both null give
	 * an empty string.
	 */
	static String buildHeaderAndBody(Fields header, String body) {
		StringBuilder context = new StringBuilder();
		if (header != null) {
			context.append(header.toString());
		}
		if (body != null) {
			context.append(body);
		}
		return context.toString();
	}
}

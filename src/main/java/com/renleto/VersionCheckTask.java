/*
 * Posts version and environment details to the update server and acts on the first reply line: a
 * reply starting with a digit is taken as a newer version and passed to showUpdateNotice, an empty
 * or absent reply leads to showUpdateDialog, and anything else is logged as invalid. The throttled
 * flag chooses the URL and is sent as the int field. IOExceptions are swallowed, so a failed check
 * shows nothing.
 */
package com.renleto;

import com.xk72.charles.lib.PathUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

class VersionCheckTask implements Runnable {
	private final boolean throttled;

	public VersionCheckTask(boolean throttled) {
		this.throttled = throttled;
	}

	public void run() {
		try {
			// The Java and OS values are encoded with PathUtils before going into the query; the
			// version name and the boolean are inserted as they are.
			final String query = MessageFormat.format(
					"v={0}&jv={1}&jvn={2}&os={3}&osv={4}&int={5}",
					CharlesContext.getInstance().getVersionName(),
					PathUtils.encode(System.getProperty("java.version")),
				    PathUtils.encode(System.getProperty("java.vendor")),
				    PathUtils.encode(System.getProperty("os.name")),
				    PathUtils.encode(System.getProperty("os.version")),
				    throttled + "");
			// throttled true posts to latestUrl, false to latestAutoUrl.
			final URLConnection con = (new URL(throttled ? UpdateChecker.latestUrl : UpdateChecker.latestAutoUrl)).openConnection();
			con.setDoInput(true);
			// Enabling output makes the request carry the query as a body; for an HTTP connection,
			// writing to the output stream turns the request into a POST.
			con.setDoOutput(true);
			// The writer is closed before the reply is read, so the whole body is sent first.
			try (OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream())) {
				out.write(query);
			}
				final BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String reply = in.readLine();
				// is it a version or an error?
				if (reply != null && reply.length() > 0) {
					// Only the first character is checked; a reply such as "4.6" counts as a
					// version and is passed on unchanged.
					if (Character.isDigit(reply.charAt(0))) {
						UpdateChecker.showUpdateNotice(reply, throttled);
					} else {
						UpdateChecker.logger.warning("Invalid response from version checker: " + reply);
					}
				} else {
					UpdateChecker.showUpdateDialog(throttled);
				}
		} catch (IOException e) {
			//do nothing
		}
	}
}

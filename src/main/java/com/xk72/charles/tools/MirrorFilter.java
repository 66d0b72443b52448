/*
 * Saves copies of 200 and 206 responses for mirrored locations under a configured directory,
 * organised by host, port and path. When the response header arrives, a writer is chosen and
 * stored on the message as an attribute keyed by this filter. Each body chunk is then passed to
 * that writer, and the writer is closed when the response completes. Messages without the
 * attribute are ignored by the later hooks, so any failure during setup simply skips mirroring.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.DomainListCodec;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Level;

class MirrorFilter extends ProxyAdapter implements CharlesToolFilter {

	/**
	 * Null when the configured path is missing or is not a directory, which turns mirroring off
	 * until the next update.
	 */
	private File saveDir;

	final MirrorTool tool;

	MirrorFilter(MirrorTool tool) {
		super();
		this.tool = tool;
	}

	@Override
	public void update(Configuration config) {
		this.saveDir = new File(((MirrorTool.MirrorConfiguration) config).getSavePath());
		if (!this.saveDir.exists() || !this.saveDir.isDirectory()) {
			this.saveDir = null;
		}
	}

	private boolean isSuccessfulResponse(ProxyEvent message) {
		HttpFields responseHeader = (HttpFields) message.getResponseHeader();
		int status = responseHeader.getResponseStatus();
		return status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL;
	}

	private boolean isPartialResponse(ProxyEvent message) {
		HttpFields responseHeader = (HttpFields) message.getResponseHeader();
		int status = responseHeader.getResponseStatus();
		return status == HttpURLConnection.HTTP_PARTIAL;
	}

	@Override
	public void receivedResponseHeader(ProxyEvent message) {

		if (!this.tool.isMirrored(message.toLocation())) {
			return;
		}

		if (this.saveDir == null) {
			return;
		}

		if (!isSuccessfulResponse(message)) {
			return;
		}

		// Requested before any body arrives, so the writer receives the body decoded.
		message.setWantResponseBodyDecoded();

		// Build destination directory
		String path = message.getPath();
		// The directory part keeps its trailing "/". The file name is taken from getFile at the
		// same offset, and an empty name becomes index.html.
		int index = path.lastIndexOf('/');
		String remoteDir = path.substring(0, index + 1);
		String remoteFile = message.getFile().substring(index + 1);

		if (remoteFile.length() == 0) {
			remoteFile = "index.html";
		}

		String hostAndPort = "";

		// Add port if nonstandard.
		if (message.getPort() != -1) {
			// Any explicit port, for example 8080, is added to the host directory name as _8080.
			hostAndPort = "_" + message.getPort();
		}

		String saveDirName = DomainListCodec.encode(message.getHost() + hostAndPort + remoteDir, true);
		String saveFileName = DomainListCodec.encode(remoteFile, false);

		// Common file systems limit a single name to 255 characters.
		if (saveFileName.length() > 255) {
			// limit the file name length
			saveFileName = saveFileName.substring(0, 255);
		}

		try {
			File directory = new File(this.saveDir, saveDirName);
			directory.mkdirs();

			File destination = new File(directory, saveFileName);

			// A 206 response writes its range into the existing file, creating the file if needed.
			// A 200 response replaces the file entirely.
			if (isPartialResponse(message)) {

				if (!destination.exists()) {
					destination.createNewFile();
				}

				message.setAttribute(this, new PartialMirrorWriter(message, destination));
			} else {
				destination.delete();
				destination.createNewFile();
				message.setAttribute(this, new FileMirrorWriter(destination));
			}
			message.addTag(this.tool.getName());

		} catch (IOException ex) {
			// No writer is attached on failure, so the body hooks below do nothing for this
			// message.
			MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + message.toURL() + "\": " + ex);
		}
	}

	@Override
	public void receivingResponseBody(ProxyEvent message, byte[] data, int length) {
		// The writer, if any, is the one attached in receivedResponseHeader.
		MirrorWriter writer = (MirrorWriter) message.getAttribute(this);
		if (writer != null) {
			try {
				writer.writeBody(message, data, length);
			} catch (IOException ex) {
				MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + message.toURL() + "\": " + ex);
			}
		}
	}

	@Override
	public void receivedResponse(ProxyEvent message) {
		MirrorWriter writer = (MirrorWriter) message.getAttribute(this);
		if (writer != null) {
			try {
				writer.close(message);
			} catch (IOException ex) {
				MirrorTool.logger.log(Level.SEVERE, "Mirror failed for \"" + message.toURL() + "\": " + ex);
			}
		}
	}

	/**
	 * Return the order in proxy chain of this listener.
	 */
	@Override
	public int getOrder() {
		// Lower values run earlier in the proxy chain.
		return 200;
	}
}

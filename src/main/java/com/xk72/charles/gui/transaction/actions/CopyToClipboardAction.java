/*
 * Copies text or images produced by subclasses to the system clipboard. actionPerformed asks
 * getBody for a Transferable and places it on the clipboard. A null result leaves the clipboard
 * untouched, and an IOException is shown as an error dialog. The nested actions build a cURL
 * command line, the decoded request body, or the decoded response body.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.transaction.viewers.gen.ImageViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http2.Http2Fields;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public abstract class CopyToClipboardAction extends AbstractAction {

	protected CopyToClipboardAction(String name) {
		super(name);
	}

	protected abstract Transferable getBody() throws IOException;

	public void actionPerformed(ActionEvent e) {
		try {
			final Transferable body = getBody();
			if (body != null)
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(body, null);
		} catch (IOException ex) {
			// The event source is cast to a Component for dialog placement, so callers must fire
			// this action from a component.
			ExtendedJOptionPane.showMessage((Component) e.getSource(), ex, "Copy To Clipboard Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static class CurlCommand extends CopyToClipboardAction {
		/**
		 * The set is static and filled in every constructor. Because it is a set, repeated
		 * additions have no effect. Names are stored in lower case so the header check ignores
		 * case.
		 */
		private static final Set<String> skippedHeaders = new HashSet<>();
		private final Transaction transaction;

		public CurlCommand(Transaction transaction) {
			super("Copy cURL Request");
			skippedHeaders.add("Content-Length".toLowerCase());
			skippedHeaders.add("Transfer-Encoding".toLowerCase());
			skippedHeaders.add("Connection".toLowerCase());
			skippedHeaders.add("Content-Encoding".toLowerCase());
			skippedHeaders.add("Accept-Encoding".toLowerCase());

			this.transaction = transaction;
		}

		/**
		 * Builds the command in a fixed order: HTTP/2 Host and Cookie headers first, then the
		 * remaining headers, the body option, the -X method, --compressed, and finally the quoted
		 * URL. For example, a GET whose only headers are Accept and "Accept-Encoding: gzip" gives
		 * curl -H "Accept: ..." --compressed "url".
		 */
		protected Transferable getBody() {
			StringBuilder buf = new StringBuilder();
			buf.append("curl ");
			boolean containsUrlEncodedData = false;
			boolean containsCompressionHeader = false;

			// Host and Cookies are re-inserted at the beginning of the command line
			boolean isHttp2 = false;
			final Fields requestHeader = transaction.getRequestHeader();
			// HTTP/2 headers carry the host and cookies in a different form, so they are taken
			// from the getters and written as ordinary Host and Cookie headers before the loop.
			if (requestHeader instanceof Http2Fields) {
				isHttp2 = true;
				buf.append("-H \"").append("Host").append(": ").append(escapeQuotes(requestHeader.getHost())).append("\" ");
				String cookies = requestHeader.getCookies();
				if (cookies != null)
					buf.append("-H \"").append("Cookie").append(": ").append(escapeQuotes(cookies)).append("\" ");
			}

			for (int i = 0; i < requestHeader.getFieldCount(); i++) {
				String fieldName = requestHeader.getFieldName(i);
				// Skipped headers are those whose values curl works out itself. Accept-Encoding is
				// checked first: a value with gzip or deflate is replaced by the --compressed
				// option instead of being copied.
				if (skippedHeaders.contains(fieldName.toLowerCase())) {
					if (fieldName.equalsIgnoreCase("Accept-Encoding")) {
						String v = requestHeader.getFieldValue(i);
						if (v.contains("gzip") || v.contains("deflate"))
							containsCompressionHeader = true;
					}
					continue;
				}

				// Skip Host and Cookie since we handled them already for HTTP/2
				if (isHttp2 && (fieldName.startsWith(":") || fieldName.equalsIgnoreCase("Host") || fieldName.equalsIgnoreCase("Cookie")))
					continue;

				// The match is exact and case-sensitive on both the name and the value, so a value
				// such as one with a charset suffix is kept as a header. A match is dropped
				// because the --data option added below sends it.
				if (transaction.hasRequestBody() && "Content-Type".equals(fieldName) && "application/x-www-form-urlencoded".equals(requestHeader.getFieldValue(i))) {
					containsUrlEncodedData = true;
					continue;
				}
				buf.append("-H \"").append(escapeQuotes(fieldName));
				String fieldValue = requestHeader.getFieldValue(i);
				// A header with a null value is written as Name; which curl sends as an empty
				// header.
				if (fieldValue == null)
					buf.append(";");
				else
					buf.append(": ").append(escapeQuotes(fieldValue));

				buf.append("\" ");
			}

			// With a body, POST is the default method and only other methods need -X. Without a
			// body, GET is the default. For example, a PUT with a body gives --data-binary "..."
			// -X PUT.
			if (transaction.hasRequestBody()) {
				if (containsUrlEncodedData)
					buf.append("--data ");
				else
					buf.append("--data-binary ");
				appendQuoted(buf, transaction.getDecodedRequestBodyAsString());
				buf.append(' ');

				if (!"POST".equals(transaction.getMethod()))
					buf.append("-X ").append(transaction.getMethod()).append(' ');
			} else if (!"GET".equals(transaction.getMethod()))
				buf.append("-X ").append(transaction.getMethod()).append(' ');

			if (containsCompressionHeader)
				buf.append("--compressed ");

			String url = transaction.toURL().toExternalForm();
			buf.append("\"");
			buf.append(url);
			buf.append("\"");

			return new StringSelection(buf.toString());
		}

		private String quote(String str) {
			StringBuilder result = new StringBuilder();
			appendQuoted(result, str);
			return result.toString();
		}

		private String quoteIfNeeded(String str) {
			return needsQuoting(str) ? quote(str) : str;
		}

		private boolean needsQuoting(String str) {
			for (int i = 0; i < str.length(); i++) {
				final char chr = str.charAt(i);
				if (!Character.isLetterOrDigit(chr) && chr != '-' && chr != '_')
					return true;
			}
			return false;
		}

		/**
		 * Text without double quotes is wrapped directly. Otherwise each quote is escaped inside
		 * the wrapping quotes.
		 */
		private void appendQuoted(StringBuilder buf, String str) {
			if (str.indexOf('"') == -1) {
				buf.append('"').append(str).append('"');
			} else {
				buf.append('"');
				appendEscaped(buf, str);
				buf.append('"');
			}
		}

		private String escapeQuotes(String str) {
			StringBuilder buf = new StringBuilder();
			appendEscaped(buf, str);
			return buf.toString();
		}

		/**
		 * Copies the text between quotes in chunks and writes a backslash before each double
		 * quote. For example, a"b becomes a\"b. Other characters are copied unchanged.
		 */
		private void appendEscaped(StringBuilder buf, String str) {
			int p = 0;
			while (true) {
				int i = str.indexOf('"', p);
				if (i < 0) {
					buf.append(str, p, str.length());
					break;
				}

				buf.append(str, p, i);
				buf.append('\\').append('"');
				p = i + 1;
			}
		}
	}

	public static class Request extends CopyToClipboardAction {
		private final Transaction transaction;

		public Request(Transaction transaction) {
			super("Copy Request");
			this.transaction = transaction;
		}

		@Override
		protected Transferable getBody() {
			final String body = transaction.getDecodedRequestBodyAsString();
			if (body != null)
				return new StringSelection(body);

			return null;
		}
	}

	public static class Response extends CopyToClipboardAction {
		private final Transaction transaction;

		public Response(Transaction transaction) {
			super("Copy Response");
			this.transaction = transaction;
		}

		@Override
		protected Transferable getBody() throws IOException {
			// An image is copied as an image only when a response header exists, the size is
			// positive and the viewer recognises the type. Every other response falls back to its
			// decoded text.
			if (transaction.getResponseHeader() != null && transaction.getResponseSize() > 0 && ImageViewer.isImageResponse(transaction))
				return new ImageTransferable(transaction.getDecodedResponseBody());

			final String body = transaction.getDecodedResponseBodyAsString();
			if (body != null)
				return new StringSelection(body);

			return null;
		}
	}
}

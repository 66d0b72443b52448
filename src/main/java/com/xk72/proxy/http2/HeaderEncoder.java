/*
 * Turns a Fields header set into an HPACK header block through one stateful Encoder. Its dynamic
 * table carries over between calls, so blocks must be sent in the order they were encoded. For
 * HTTP/1 fields it first derives pseudo-headers from the first line and splits cookies into single
 * pairs. It then encodes the remaining fields with lowercased names and drops connection-specific
 * ones. A table size change from setMaxTableSize is held and put at the start of the next block.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Encoder;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RequestLine;
import com.xk72.proxy.http.StatusLine;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

public class HeaderEncoder {

	public static final int DEFAULT_HEADER_TABLE_SIZE = 4096;

	private final Encoder encoder;
	/**
	 * The bytes of a dynamic table size update waiting for the next encode; null when none is
	 * pending.
	 */
	private byte[] pendingTableSizeUpdate;

	public HeaderEncoder() {
		pendingTableSizeUpdate = null;
		encoder = new Encoder(DEFAULT_HEADER_TABLE_SIZE);
	}

	/**
	 * The encoder's table size changes at once, but the update bytes go out only with the next
	 * block; a second call before then replaces the first call's bytes.
	 */
	public void setMaxTableSize(int maxHeaderTableSize) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			encoder.setMaxHeaderTableSize(out, maxHeaderTableSize);
			pendingTableSizeUpdate = out.toByteArray();
		} catch (IOException e) {
			// ignore
		}
	}

	@SneakyThrows
	public byte[] encode(final Fields fields) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (pendingTableSizeUpdate != null) {
			// Sent once at the start of the block, then cleared.
			out.write(pendingTableSizeUpdate);
			pendingTableSizeUpdate = null;
		}

		// Pseudo-headers from the first line of non-HTTP/2 fields
		boolean hostSet = false;
		boolean cookieSet = false;
		// Http2Fields already hold pseudo-headers as fields, so only other HttpFields need the
		// first-line conversion.
		if (!(fields instanceof Http2Fields) && fields instanceof HttpFields) {
			try {
				final String firstLine = ((HttpFields) fields).getFirstLine();
				if (firstLine != null) {
					// A first line starting with "HTTP" is a status line: "HTTP/1.1 404 Not Found"
					// gives :status 404.
					if (firstLine.startsWith("HTTP")) {
						// response
						final int statusCode = new StatusLine(firstLine).getStatusCode();
						if (statusCode < 0) {
							throw new IllegalStateException();
						}
						encoder.encodeHeader(out, HeaderEntry.STATUS_HEADER, String.valueOf(statusCode).getBytes(HeaderEntry.ASCII_CHARSET), false);
					} else {
						// request
						final RequestLine requestLine = new RequestLine(firstLine);
						// :method
						encoder.encodeHeader(out, HeaderEntry.METHOD_HEADER, requestLine.getMethod().getBytes(HeaderEntry.ASCII_CHARSET), false);
						final String uri = requestLine.getUri();
						if (uri.equals("*")) {
							// asterisk-form request

							// :scheme
							encoder.encodeHeader(out, HeaderEntry.SCHEME_HEADER, "https".getBytes(HeaderEntry.ASCII_CHARSET), false);

							// :path
							encoder.encodeHeader(out, HeaderEntry.PATH_HEADER, "*".getBytes(HeaderEntry.ASCII_CHARSET), false);
						} else if (uri.startsWith("/")) {
							// :scheme
							encoder.encodeHeader(out, HeaderEntry.SCHEME_HEADER, "https".getBytes(HeaderEntry.ASCII_CHARSET), false);

							// :authority (Host header)
							final String hostHeader = fields.getField("Host");
							// With no Host field, no :authority is sent and Host is not skipped in
							// the loop below.
							if (hostHeader != null) {
								hostSet = true;
								encoder.encodeHeader(out, HeaderEntry.AUTHORITY_HEADER, hostHeader.getBytes(HeaderEntry.ASCII_CHARSET), false);
							}

							// :path
							encoder.encodeHeader(out, HeaderEntry.PATH_HEADER, uri.getBytes(HeaderEntry.ASCII_CHARSET), false);
						} else {
							// absolute URI
							final URL url = UrlUtil.toURL(uri);

							// :scheme
							encoder.encodeHeader(out, HeaderEntry.SCHEME_HEADER, url.getProtocol().getBytes(HeaderEntry.ASCII_CHARSET), false);

							// :authority (Host header)
							encoder.encodeHeader(out, HeaderEntry.AUTHORITY_HEADER, url.getAuthority().getBytes(HeaderEntry.ASCII_CHARSET), false);

							// :path
							encoder.encodeHeader(out, HeaderEntry.PATH_HEADER, url.getFile().getBytes(HeaderEntry.ASCII_CHARSET), false);
						}

						final String cookieHeader = fields.getCookies();
						if (cookieHeader != null) {
							cookieSet = true;
							// Each cookie pair becomes its own cookie field: "a=1; b=2" gives
							// "a=1" and "b=2".
							final String[] cookiePieces = cookieHeader.split(";");
							for (final String fragment : cookiePieces) {
								encoder.encodeHeader(out, HeaderEntry.COOKIE_HEADER, fragment.trim().getBytes(HeaderEntry.ASCII_CHARSET), false);
							}
						}
					}
				}
			} catch (ProxyException e) {
				// A parse failure leaves as an IOException, thrown unchecked through
				// @SneakyThrows.
				throw new IOException(e);
			}
		}

		final int fieldCount = fields.getFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			// HTTP/2 field names must be lower case, so each name is lowercased before matching
			// and encoding.
			final String name = fields.getFieldName(i).toLowerCase();
			final String value = fields.getFieldValue(i);

			// skip headers already sent as pseudo-headers or cookie fragments
			if ((hostSet && "host".equals(name)) || (cookieSet && "Cookie".equalsIgnoreCase(name))) {
				continue;
			}

			// filter out connection specific headers
			if (isConnectionSpecificHeader(name)) {
				continue;
			}

			// Only Http2Fields can mark a field sensitive; the flag is passed to the encoder for
			// each field.
			final boolean sensitive = (fields instanceof Http2Fields) ? ((Http2Fields) fields).isSensitive(name, value) : false;

			encoder.encodeHeader(out, name.getBytes(HeaderEntry.ASCII_CHARSET), value.getBytes(HeaderEntry.ASCII_CHARSET), sensitive);
		}
		return out.toByteArray();
	}

	private boolean isConnectionSpecificHeader(String headerName) {
		// Matches lowercase names only, which the loop supplies.
		return headerName.equals("connection")
				|| headerName.equals("keep-alive")
				|| headerName.equals("proxy-connection")
				|| headerName.equals("transfer-encoding")
				|| headerName.equals("upgrade");
	}

}

/*
 * Relays one HTTP exchange between a client stream and a server connection, either toward an
 * upstream proxy (proxyMode) or directly, with transparentMode leaving connection headers as the
 * client sent them. sendRequest calls sendAndReceive, which rewrites the connection headers,
 * writes the request through writeRequest and reads the reply header through readResponseHeader.
 * relayResponse then copies the body to the client and decides whether the connection must close.
 * A shared ProxyEvent carries state between these steps: the latest response header, any buffered
 * request or response body, sizes and times. Listeners on proxy are notified as data flows. When
 * an upstream proxy answers 407, handleProxyAuth resends the buffered request with Basic or NTLM
 * credentials and sends the interim responses to a discarding sink.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.AuthScheme;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ServerConnection;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ServerConnection;
import com.xk72.util.BackgroundExecutor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import jcifs.util.Base64;

public class HttpProxyRelay implements HttpConstants {

	private static final Logger LOGGER = Logger.getLogger("com.xk72.proxy.http.ProxyHttp");

	/**
	 * sendRequest returns RESULT_COMPLETE when relayResponse lets the connection stay open and
	 * RESULT_RECONNECT when it must close.
	 */
	public final static int RESULT_COMPLETE = 1;
	public final static int RESULT_RECONNECT = 2;

	/**
	 * Size of copyBuffer; each read in the copy loops takes at most this many bytes.
	 */
	private final static int BUFFER_SIZE = 28960;
	/**
	 * 20 MiB (20,971,520 bytes); a body declared larger than this is streamed rather than
	 * buffered, even when buffering was requested.
	 */
	private final static long MAX_BUFFERED_BODY = 1024L * 1024L * 20L;

	private final com.xk72.proxy.ProxyEventListeners proxy;
	private final ProxyEvent proxyEvent;
	private final com.xk72.proxy.io.HttpInputStream clientInput;
	private final com.xk72.proxy.io.HttpOutputStream clientOutput;
	private final ServerConnection serverConnection;
	/**
	 * When true, the request line is rebuilt with the proxy flag set, Proxy-Connection may be kept
	 * as the connection header and upstream 407 challenges are answered.
	 */
	private final boolean proxyMode;
	/**
	 * When true, Connection and Proxy-Connection handling, the NTLM header copy and NTLM challenge
	 * rewriting are skipped.
	 */
	private final boolean transparentMode;

	/**
	 * One buffer reused by every copy loop in this instance and handed to data listeners, so its
	 * contents are overwritten by the next read.
	 */
	private final byte[] copyBuffer;

	public HttpProxyRelay(final com.xk72.proxy.ProxyEventListeners proxy, final ProxyEvent proxyEvent, final com.xk72.proxy.ConnectionStreams streams, final ServerConnection serverConnection, final boolean proxyMode, final boolean transparentMode) {
		this(proxy, proxyEvent, streams.getInput(), streams.getOutput(), serverConnection, proxyMode, transparentMode);
	}

	public HttpProxyRelay(final com.xk72.proxy.ProxyEventListeners proxy, final ProxyEvent proxyEvent, final com.xk72.proxy.io.HttpInputStream clientInput, final com.xk72.proxy.io.HttpOutputStream clientOutput, final ServerConnection serverConnection, final boolean proxyMode, final boolean transparentMode) {
		this.proxy = proxy;
		this.proxyEvent = proxyEvent;
		this.clientInput = clientInput;
		this.clientOutput = clientOutput;
		this.serverConnection = serverConnection;
		this.proxyMode = proxyMode;
		this.transparentMode = transparentMode;
		this.copyBuffer = new byte[HttpProxyRelay.BUFFER_SIZE];
	}

	/**
	 * Sends the request header that the event already holds.
	 */
	public int forwardRequest() throws ProxyException, IOException {
		return sendRequest((HttpFields) proxyEvent.getRequestHeader());
	}

	public int sendRequest(final HttpFields request) throws ProxyException, IOException {
		final RequestResult result = sendAndReceive(request);

		if (relayResponse(request, result.getHeaders(), result.isForceClose(), result.isProxyConnection(), false))
			return HttpProxyRelay.RESULT_RECONNECT;
		else
			return HttpProxyRelay.RESULT_COMPLETE;
	}

	/**
	 * Returns the final response header together with the request's close and Proxy-Connection
	 * flags, which relayResponse needs to build the client's connection header.
	 */
	public RequestResult sendAndReceive(final HttpFields request) throws ProxyException, IOException {
		boolean forceClose = false;
		boolean proxyConnection = false;
		boolean requestConnection = false;

		// Connection and Proxy-Connection apply to a single hop, so they are consumed here and
		// rebuilt for the server.
		if (!transparentMode) {
			if (request.getField("Proxy-Connection") != null) {
				if (request.getField("Proxy-Connection").equalsIgnoreCase("close"))
					forceClose = true;
				request.removeField("Proxy-Connection");
				proxyConnection = true;
			}

			if (request.getField("Connection") != null) {
				final String[] tokens = request.getField("Connection").split(",");

				// Each token other than close names a header to drop. For example, "Connection:
				// keep-alive, X-Foo" removes any keep-alive and X-Foo fields.
				for (String token : tokens) {
					token = token.trim();

					if (token.equalsIgnoreCase("close"))
						forceClose = true;
					else
						request.removeField(token);
				}
				request.removeField("Connection");
				requestConnection = true;
			}

			final String connHeader;
			if (proxyMode && proxyConnection)
				connHeader = "Proxy-Connection";
			else
				connHeader = "Connection";

			// close wins if either header asked for it. keep-alive is added only for HTTP/1.0 or
			// when the client sent a connection header. A plain HTTP/1.1 request gets neither,
			// because HTTP/1.1 is persistent by default.
			if (forceClose)
				request.addField(connHeader, "close");
			else if (request.getHttpVersion() <= 1.0 || (requestConnection || proxyConnection)) {
				request.addField(connHeader, "keep-alive");
			}
		}

		// When the helper finds NTLM credentials, the Proxy-Authorization value is copied into
		// Authorization; without proxyMode the proxy header is dropped as well.
		boolean ntlmDetected = NtlmAuthHelper.hasNtlmAuthorization(request);
		if (ntlmDetected && !transparentMode) {
			request.addField("Authorization", request.getField("Proxy-Authorization"));
			if (!proxyMode)
				request.removeField("Proxy-Authorization");
		}

		if (proxyMode) {
			// A resolved remote address, when known, replaces the host name in the request line.
			String host = proxyEvent.getHost();

			if (proxyEvent.getRemoteAddress() != null)
				host = proxyEvent.getRemoteAddress().getHostAddress();

			request.setRequestFields(proxyEvent.getMethod(), proxyEvent.getProtocol(), host, proxyEvent.getPort(), proxyEvent.getFile(), proxyEvent.getProtocolVersion(), true);

			// When the upstream proxy needs authentication, the body is buffered so that
			// handleProxyAuth can resend it in later rounds.
			final AuthScheme authScheme = ((com.xk72.proxy.ProxyAuthHost) proxy).getAuthScheme(proxyEvent.getProtocol());
			if (authScheme != null && authScheme.isRequiresAuthentication())
				proxyEvent.setBufferRequestBody();
		} else
			request.setRequestFields(proxyEvent.getMethod(), proxyEvent.getProtocol(), proxyEvent.getHost(), proxyEvent.getPort(), proxyEvent.getFile(), proxyEvent.getProtocolVersion(), false);

		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.fine("Sending request " + request.getFirstLine() + " to " + serverConnection);

		HttpFields response;

		// The reply header is read on a background thread while the body is still being written.
		// This lets a 100 Continue that readResponseHeader forwards reach the client, which may
		// hold back its body until then and would otherwise stall writeRequest.
		if ("100-continue".equalsIgnoreCase(request.getField("Expect"))) {
			final Future responseHeaderFuture = BackgroundExecutor.submitCallable(() -> readResponseHeader(false));

			writeRequest(request, false, true);

			try {
				response = (HttpFields) responseHeaderFuture.get();
			} catch (final ExecutionException ee) {
				// Unwraps an IOException thrown by readResponseHeader so callers see the original
				// error.
				if (ee.getCause() instanceof IOException)
					throw (IOException) ee.getCause();

				throw new IOException("Unexpected exception receiving response header", ee);
			} catch (final Exception e) {
				throw new IOException("Unexpected exception receiving response header", e);
			}
		} else {
			writeRequest(request, false, false);
			response = readResponseHeader(false);
		}

		if (LOGGER.isLoggable(Level.FINE))
			LOGGER.fine("Received response " + response.getFirstLine() + " for request " + request.getFirstLine());

		// A 407 is handled here only when the client did not send NTLM itself. Afterwards the
		// final response is taken from the event, because readResponseHeader stores every header
		// it reads there.
		if (proxyMode && response.getResponseStatus() == 407 && !ntlmDetected) {
			handleProxyAuth(request, forceClose, proxyConnection, response);

			response = (HttpFields) proxyEvent.getResponseHeader();
		}

		return new RequestResult(response, forceClose, proxyConnection);
	}

	/**
	 * Performs authentication rounds with the upstream proxy, first Basic if challenged, then
	 * NTLM. Each interim 407 goes through relayResponse with replaying set, which drains its body
	 * into a null sink. When that call reports a close, the connection is reopened before the
	 * resend. Each resend goes through writeBufferedRequest using the body captured in the event.
	 * Checked exceptions escape through sneakyThrow.
	 */
	protected boolean handleProxyAuth(HttpFields request, boolean forceClose, boolean proxyConnection, HttpFields response) {
		try {
			if (!(proxy instanceof com.xk72.proxy.ProxyAuthHost))
				return false;

			final AuthScheme authScheme = ((com.xk72.proxy.ProxyAuthHost) proxy).getAuthScheme(proxyEvent.getProtocol());

			if (authScheme == null || !authScheme.isRequiresAuthentication())
				return false;

			if (BasicAuth.hasBasicChallenge(response)) {
				boolean aborted = relayResponse(request, response, forceClose, proxyConnection, true);
				if (aborted && !reconnect())
					throw new ProxyException("Cannot reconnect this stream to continue Basic negotiation");

				// Credentials go on a clone, so the request header passed in by the caller keeps
				// its original fields.
				request = (HttpFields) request.clone();

				BasicAuth.addBasicAuthorization((com.xk72.proxy.ProxyAuthHost) proxy, proxyEvent.getProtocol(), request);

				writeBufferedRequest(request, true);

				response = readResponseHeader(false);

				// A status other than 407 ends the exchange; a second 407 falls through to try
				// NTLM.
				if (response.getResponseStatus() != 407)
					return true;
			}

			// A null result means the 407 offered nothing this scheme can answer.
			final NtlmAuthResult result = NtlmAuthHelper.buildNtlmResponse(response, authScheme);
			if (result == null)
				return false;

			boolean aborted = relayResponse(request, response, forceClose, proxyConnection, true);
			if (aborted && !reconnect())
				throw new ProxyException("Cannot reconnect this stream to continue NTLM negotiation");

			request = (HttpFields) request.clone();
			request.removeField("Proxy-Authorization");
			// The first NTLM message is sent Base64-encoded after the scheme name, replacing any
			// earlier credentials.
			request.addField("Proxy-Authorization", result.getScheme() + " " + Base64.encode(result.getMessage().toByteArray()));

			request.removeField("Connection");
			request.removeField("Proxy-Connection");
			// NTLM authenticates a connection rather than a request, so keep-alive is forced for
			// the handshake to continue on the same socket.
			request.addField(proxyConnection ? "Proxy-Connection" : "Connection", "keep-alive");

			writeBufferedRequest(request, true);

			// Read with replaying set, so this interim header does not overwrite the event's
			// header size and begin time.
			response = readResponseHeader(true);

			if (response.getResponseStatus() != 407)
				return false;

			// Builds the answer to the server's NTLM challenge carried in this 407.
			final NtlmAuthResult ntlmChallengeResult = NtlmAuthHelper.buildNtlmResponse(response, authScheme);
			if (ntlmChallengeResult == null)
				return false;

			// Drains the challenge body without closing, because the next message must travel on
			// this connection.
			relayResponse(request, response, false, proxyConnection, true);

			request.removeField("Proxy-Authorization");
			request.addField("Proxy-Authorization", ntlmChallengeResult.getScheme() + " " + Base64.encode(ntlmChallengeResult.getMessage().toByteArray()));

			writeBufferedRequest(request, true);

			response = readResponseHeader(false);

			if (response.getResponseStatus() != 407)
				return true;

			return false;
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Sends the header and copies the client body to the server, or, when buffering applies and
	 * replaying is false, collects the body into the event and sends it through
	 * writeBufferedRequest. Replays skip event timing, sizes and listener calls.
	 */
	public void writeRequest(final Fields fields, final boolean replaying, final boolean needsFlush) throws ProxyException, IOException {
		OutputStream entityOutput = null;

		final boolean chunkedRequest = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
		boolean bufferRequest = proxyEvent.isBufferRequestBody() && !replaying;

		long contentLength = -1;
		InputStream entityInput = null;

		if (chunkedRequest) {
			entityInput = new com.xk72.proxy.io.ChunkedInputStream(clientInput);

			// Long.MAX_VALUE lets the copy loop run until the chunked stream ends.
			contentLength = Long.MAX_VALUE;
		} else {
			contentLength = fields.getLongField("Content-Length");

			// An HTTP/2 client stream still open without Content-Length is read to its end in the
			// same way.
			if (contentLength < 0 && clientInput instanceof Http2InputStream && !((Http2InputStream) clientInput).isReadDone())
				contentLength = Long.MAX_VALUE;

			if (bufferRequest) {
				if (contentLength > MAX_BUFFERED_BODY) {
					LOGGER.warning("Requested to buffer request body but it is too large (" + contentLength + ")" + " for " + proxyEvent);
					bufferRequest = false;
				}
			}

			// A missing length (-1) means no body. A zero length keeps an empty stream, so the
			// listener events and the zero size still fire.
			if (contentLength == 0)
				entityInput = new com.xk72.proxy.io.LengthLimitedStream(clientInput, 0);
			else if (contentLength < 0)
				entityInput = null;
			else
				entityInput = clientInput;
		}

		final boolean hasBody = entityInput != null;

		// finishWriting is skipped only when a body of known length streams unbuffered and
		// unchunked to an HTTP/2 server.
		if ((!bufferRequest && !chunkedRequest && contentLength > 0 && serverConnection instanceof Http2ServerConnection)) {
			// no-op - do not finishWriting
		} else {
			if (clientInput instanceof Http2InputStream)
				((Http2InputStream) clientInput).finishWriting();
		}

		if (!replaying)
			proxyEvent.setRequestBeginTime(new Date());

		// When buffering, the header is held back until the body is complete, so its
		// Content-Length can be set from the real size.
		if (!bufferRequest) {
			sendRequestHeader(fields, replaying, hasBody);

			if (needsFlush)
				serverConnection.getOutput().flush();
		}

		if (hasBody) {
			OutputStream rawOutput = null;

			if (bufferRequest)
				rawOutput = new ByteArrayOutputStream((int) Math.min(contentLength, MAX_BUFFERED_BODY));
			else if (chunkedRequest)
				entityOutput = new com.xk72.proxy.io.ChunkedOutputStream(new com.xk72.proxy.io.BodyOutputStream(serverConnection.getOutput()));
			else
				entityOutput = new com.xk72.proxy.io.BodyOutputStream(serverConnection.getOutput());

			int count = 0;
			long totalBytes = 0;

			if (contentLength > 0) {
				while (totalBytes < contentLength) {
					// Reads never exceed the bytes still owed. For a 50,000-byte body, the first
					// read asks for 28,960 bytes and the next for 21,040.
					count = entityInput.read(copyBuffer, 0, (int) Math.min(contentLength - totalBytes, BUFFER_SIZE));
					if (count == -1)
						break;

					totalBytes += count;

					if (!replaying) {
						proxyEvent.setRequestSize(totalBytes);
						proxy.fireRequestData(proxyEvent, copyBuffer, count);
					}

					if (bufferRequest)
						rawOutput.write(copyBuffer, 0, count);
					else
						entityOutput.write(copyBuffer, 0, count);
				}
			} else if (!replaying) {
				proxyEvent.setRequestSize(0);
				proxy.fireRequestData(proxyEvent, copyBuffer, 0);
			}

			if (bufferRequest) {
				rawOutput.close();
				// The captured body is stored in the event, where writeBufferedRequest and later
				// auth rounds read it.
				final byte[] buf = ((ByteArrayOutputStream) rawOutput).toByteArray();

				proxyEvent.setReceivingBuffer(buf);
				proxyEvent.setReceivingBufferLength(buf.length);
			} else if (!replaying) {
				proxyEvent.setReceivingBuffer(null);
				proxyEvent.setReceivingBufferLength(0);
			}

			if (!replaying) {
				proxyEvent.setRequestSize(totalBytes);
				proxy.fireReceivedRequest(proxyEvent);
			}
		} else {
			if (!replaying) {
				proxyEvent.setRequestSize(0);
				proxyEvent.setReceivingBuffer(null);
				proxyEvent.setReceivingBufferLength(0);

				proxy.fireReceivedRequest(proxyEvent);
			}
		}

		if (bufferRequest)
			writeBufferedRequest(proxyEvent.getRequestHeader(), replaying);
		else {
			serverConnection.getOutput().doNothing();

			if (entityOutput != null)
				entityOutput.close();
			else
				serverConnection.getOutput().flush();

			if (!replaying)
				proxyEvent.setRequestCompleteTime(new Date(System.currentTimeMillis()));
		}
	}

	/**
	 * A dropped server connection is reopened where possible before any header is written.
	 */
	private void ensureConnected() throws IOException {
		if (!serverConnection.isConnected()) {
			if (!canReconnect())
				throw new RemoteServerClosedConnectionException("Remote server closed the connection before receiving request header");
		}
	}

	/**
	 * Writes a header and a body held in the event's receiving buffer, fixing Content-Length to
	 * the buffer's length unless the request is chunked.
	 */
	private void writeBufferedRequest(Fields fields, boolean replaying) throws IOException {
		OutputStream entityOutput = null;

		final boolean chunkedRequest = fields.getField("Transfer-Encoding") != null && fields.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
		byte[] buf = proxyEvent.getReceivingBuffer();

		// Trims the array to the recorded length: a 4096-byte array with a recorded length of 1000
		// is copied to 1000 bytes.
		if (buf != null && buf.length != proxyEvent.getReceivingBufferLength()) {
			final byte[] b2 = new byte[proxyEvent.getReceivingBufferLength()];
			System.arraycopy(buf, 0, b2, 0, proxyEvent.getReceivingBufferLength());
			buf = b2;
		}

		if (!chunkedRequest && buf != null) {
			final int contentLength = buf.length;
			fields.removeField("Content-Length");
			fields.addField("Content-Length", "" + contentLength);
		}

		if (!replaying)
			proxyEvent.setRequestBeginTime(new Date());

		final boolean hasBody = buf != null;

		sendRequestHeader(fields, replaying, hasBody);

		if (hasBody) {
			// Counts the bytes written, including chunk framing, so the request size reflects what
			// went on the wire.
			final com.xk72.proxy.io.BufferingOutputStream rawOutput = new com.xk72.proxy.io.BufferingOutputStream(serverConnection.getOutput());

			if (chunkedRequest)
				entityOutput = new com.xk72.proxy.io.ChunkedOutputStream(new com.xk72.proxy.io.BodyOutputStream(rawOutput));
			else
				entityOutput = new com.xk72.proxy.io.BodyOutputStream(rawOutput);

			entityOutput.write(buf, 0, buf.length);

			if (!replaying)
				proxyEvent.setRequestSize((int) rawOutput.getByteCount());
		} else if (!replaying)
			proxyEvent.setRequestSize(0);

		serverConnection.getOutput().doNothing();

		if (entityOutput != null)
			entityOutput.close();

		serverConnection.getOutput().flush();

		if (!replaying)
			proxyEvent.setRequestCompleteTime(new Date(System.currentTimeMillis()));
	}

	private void sendRequestHeader(final Fields fields, final boolean replaying, final boolean hasBody) throws IOException {
		ensureConnected();

		com.xk72.proxy.io.WriteResult result;

		// A failed write is retried only on a kept-alive connection that can be reopened.
		// reconnect clears the kept-alive flag, so a second failure is thrown.
		for (;;) {
			try {
				result = serverConnection.getOutput().writeFields(fields, hasBody);
			} catch (final IOException e) {
				if (proxyEvent.isKeptAlive() && canReconnect())
					continue;

				throw e;
			}
			break;
		}

		if (!replaying) {
			proxyEvent.setRequestHeaderSize(result.getByteCount());
		}
	}

	/**
	 * Same outcome as reconnect, used where a failed reconnect attempt should lead to an error or
	 * a rethrow.
	 */
	private boolean canReconnect() throws IOException {
		if (serverConnection instanceof com.xk72.proxy.KeepAliveConnection)
			return reconnect();

		return false;
	}

	private boolean reconnect() throws IOException {
		// Reopens the connection for this event and marks it as no longer kept alive, which stops
		// sendRequestHeader from retrying again.
		if (serverConnection instanceof com.xk72.proxy.KeepAliveConnection) {
			((com.xk72.proxy.KeepAliveConnection) serverConnection).reconnect(proxyEvent);
			proxyEvent.setKeptAlive(false);
			return true;
		}

		return false;
	}

	/**
	 * Reads the final response header and stores it in the event. Interim 100 responses are
	 * written straight to the client. When replaying, the event's header size and begin time are
	 * left unchanged.
	 */
	public HttpFields readResponseHeader(final boolean replaying) throws IOException {
		serverConnection.getInput().expectSkipNewline();

		HttpFields response;

		try {
			response = serverConnection.getInput().readHeaders(false);
		} catch (final EOFException e) {
			throw new RemoteServerClosedConnectionException("Remote server closed the connection before sending response header");
		}

		// Each interim 100 is forwarded and its raw size added to the final header's, so a 25-byte
		// 100 followed by a 300-byte 200 records 325. A header noting the interim status line is
		// added.
		while (response.getResponseStatus() == 100) {
			clientOutput.writeFields(response, true);
			clientOutput.flush();

			final String firstLine = response.getFirstLine();
			final long rawSize = response.getRawSize();
			response = serverConnection.getInput().readHeaders(false);
			response.setRawSize(response.getRawSize() + rawSize);
			response.addField("X-Charles-Received-Continue", "" + firstLine);
		}

		proxyEvent.setResponseHeader(response);

		if (!replaying) {
			proxyEvent.setResponseHeaderSize((int) response.getRawSize());
			proxyEvent.setResponseBeginTime(new Date(response.getReceiveTime()));
		}

		return response;
	}

	/**
	 * Proxy-Connection, when present in proxyMode, decides alone. The whole value is compared
	 * rather than split on commas, so "keep-alive, Upgrade" does not match keep-alive.
	 */
	private boolean hasConnectionToken(final HttpFields response, final String token) {
		if (proxyMode && response.getField("Proxy-Connection") != null)
			return response.getField("Proxy-Connection").equalsIgnoreCase(token);
		else
			return response.getField("Connection") != null && response.getField("Connection").equalsIgnoreCase(token);
	}

	/**
	 * Streams or buffers the response body to the client, sets the client's connection header and
	 * returns true when the connection must close afterwards. With replaying set, the client
	 * output is discarded and event timing and listener calls are skipped.
	 */
	public boolean relayResponse(final HttpFields request, final HttpFields response, boolean requestForceClose, boolean proxyConnection, final boolean replaying) throws ProxyException, IOException {
		if (!replaying)
			proxy.eventResponseStarted(proxyEvent);

		final long len = response.getLongField("Content-Length");

		final com.xk72.proxy.io.CountingInputStream countingInputStream = new com.xk72.proxy.io.CountingInputStream(serverConnection.getInput());
		InputStream entityInput = countingInputStream;

		boolean forceClose = hasConnectionToken(response, "close");

		// Both sides at HTTP/1.1 or above stay open by default. A non-transparent HTTP/1.0 request
		// always closes. Any other mix needs an explicit keep-alive; for example, a 1.1 request
		// with a 1.0 response lacking it closes.
		if (!forceClose) {
			if (!transparentMode && !(request.getHttpVersion() >= 1.1))
				forceClose = true;
			else if (request.getHttpVersion() >= 1.1 && response.getHttpVersion() >= 1.1) {
				// everything is fine
			} else
				// because we have at least one HTTP versions < 1.1
				forceClose = forceClose || !hasConnectionToken(response, "keep-alive");
		}

		final boolean chunkedResponse;
		final String transferEncoding = response.getField("Transfer-Encoding");
		if (transferEncoding != null && transferEncoding.equalsIgnoreCase("chunked")) {
			entityInput = new com.xk72.proxy.io.ChunkedInputStream(entityInput);
			chunkedResponse = true;
		} else
			chunkedResponse = false;

		// HEAD responses, and statuses that HttpUtils reports carry no body for this method, skip
		// the body so nothing is read from the server.
		if (!response.isEmpty()) {
			if ("HEAD".equalsIgnoreCase(proxyEvent.getMethod()))
				entityInput = null;
			else if (!HttpUtils.isBodyAllowed(response.getResponseStatus(), proxyEvent.getMethod()))
				entityInput = null;
		}

		long responseContentLength = len;

		if (chunkedResponse)
			responseContentLength = -1;

		// A body with neither a length nor chunking ends only at EOF, so the connection cannot be
		// reused.
		if (!forceClose && responseContentLength == -1 && !chunkedResponse && entityInput != null)
			forceClose = true;

		if (responseContentLength != -1 && entityInput != null)
			entityInput = new com.xk72.proxy.io.LengthLimitedStream(entityInput, responseContentLength);

		final String contentEncoding = response.getField("Content-Encoding");
		final boolean decodeResponseBody = contentEncoding != null && !transparentMode && request.getHttpVersion() <= 1.0;

		if (decodeResponseBody && !replaying && entityInput != null)
			proxyEvent.setWantResponseBodyDecoded();

		// Buffering applies only outside replays and only up to MAX_BUFFERED_BODY. Accepted
		// buffering sets performedDecoding, so its Content-Length is later rewritten from the
		// buffered size.
		boolean bufferResponse = proxyEvent.isBufferResponseBody() && !replaying;
		boolean performedDecoding = false;

		if (bufferResponse) {
			if (entityInput != null && responseContentLength > MAX_BUFFERED_BODY) {
				LOGGER.warning("Requested to buffer response body but it is too large (" + responseContentLength + ")" + " for " + proxyEvent);
				bufferResponse = false;
			} else
				performedDecoding = true;
		}

		final InputStream rawInput = entityInput;

		// Decoding is marked done only when the helper returned a new stream, meaning the encoding
		// was recognised.
		if (contentEncoding != null && proxyEvent.isWantResponseBodyDecoded() && entityInput != null) {
			final InputStream decodingStream = com.xk72.charles.lib.ContentEncodings.wrapDecodingStream(entityInput, com.xk72.charles.lib.ContentEncodings.normalizeEncoding(contentEncoding));
			if (decodingStream != entityInput) {
				entityInput = decodingStream;

				performedDecoding = true;

				proxyEvent.setResponseBodyDecoded(true);
			}
		}

		if (bufferResponse) {
			ByteArrayOutputStream buffer;

			if (entityInput != null) {
				buffer = new ByteArrayOutputStream(responseContentLength > 0 ? (int) responseContentLength : 1024);

				int count = entityInput.read(copyBuffer, 0, HttpProxyRelay.BUFFER_SIZE);
				while (count != -1) {
					proxyEvent.setResponseSize(countingInputStream.getByteCount());
					proxy.fireResponseData(proxyEvent, copyBuffer, count);

					buffer.write(copyBuffer, 0, count);
					count = entityInput.read(copyBuffer, 0, HttpProxyRelay.BUFFER_SIZE);
				}

				// Drains what is left of the raw stream after the decoded stream ends, so the
				// server input sits at the end of this body.
				count = rawInput.read(copyBuffer, 0, HttpProxyRelay.BUFFER_SIZE);
				while (count != -1)
					count = rawInput.read(copyBuffer, 0, HttpProxyRelay.BUFFER_SIZE);

				final byte[] buf = buffer.toByteArray();
				proxyEvent.setReceivingBuffer(buf);
				proxyEvent.setReceivingBufferLength(buffer.size());
			} else {
				proxyEvent.setReceivingBuffer(null);

				proxyEvent.setReceivingBufferLength(0);
			}

			proxyEvent.setResponseSize(countingInputStream.getByteCount());

			proxyEvent.setEndTime(new Date());
			proxy.eventResponseFinished(proxyEvent);
		}

		// Client-side edits go on a copy; the event's header is later replaced by what was
		// actually written.
		final HttpFields fields = (HttpFields) proxyEvent.getResponseHeader().clone();

		if (proxyEvent.isResponseBodyDecoded())
			fields.removeField("Content-Encoding");

		if (!transparentMode && !fields.isEmpty()) {
			// An NTLM challenge from the server is passed on to the client as a proxy challenge (407)
			if (fields.getField("WWW-Authenticate") != null) {
				final String[] wwwAuthHeaders = fields.getFieldValues("WWW-Authenticate");

				if (wwwAuthHeaders != null && NtlmAuthHelper.containsNtlmChallenge(wwwAuthHeaders)) {
					for (final String wwwAuthHeader : wwwAuthHeaders)
						fields.addField("Proxy-Authenticate", wwwAuthHeader);

					fields.removeField("WWW-Authenticate");

					if (proxyEvent.getProtocolVersion() != null)
						fields.setResponseStatus(proxyEvent.getProtocolVersion(), 407, "Proxy Authentication Required");
					else
						fields.setResponseStatus("HTTP/1.0", 407, "Proxy Authentication Required");

					// NTLM authentication is tied to the connection, so an NTLM exchange keeps it
					// open.
					if (NtlmAuthHelper.containsNtlmAuthorization(wwwAuthHeaders))
						forceClose = false;
				}
			}

			if (proxyMode && fields.getField("Proxy-Authenticate") != null) {
				final String[] proxyAuthHeaders = fields.getFieldValues("Proxy-Authenticate");
				if (proxyAuthHeaders != null && NtlmAuthHelper.containsNtlmAuthorization(proxyAuthHeaders))
					forceClose = false;
			}
		}

		// Chunked output to the client needs an HTTP/1.1 request and a non-HTTP/2 client.
		final boolean chunkedResponseToClient = request.getHttpVersion() >= 1.1 && !(clientOutput instanceof Http2OutputStream) && !fields.isEmpty();

		// When chunking is unavailable, a chunked or streamed decoded body has no known length, so
		// closing marks its end.
		if (!chunkedResponseToClient) {
			if (chunkedResponse) {
				fields.removeField("Transfer-Encoding");

				forceClose = true;
			} else if (performedDecoding) {
				if (!bufferResponse)
					forceClose = true;
			}
		}

		if (requestForceClose)
			forceClose = true;

		if (!fields.isEmpty()) {
			fields.removeField("Connection");
			fields.removeField("Proxy-Connection");

			final String connHeader;
			if (!transparentMode && proxyConnection)
				connHeader = "Proxy-Connection";
			else
				connHeader = "Connection";

			if (forceClose)
				fields.addField(connHeader, "close");
			else
				fields.addField(connHeader, "keep-alive");
		}

		com.xk72.proxy.io.HttpOutputStream localClientOutput = clientOutput;

		// Replays write to a null sink, so interim auth responses never reach the client.
		if (replaying)
			localClientOutput = new com.xk72.proxy.io.HttpOutputStream(new com.xk72.proxy.io.NullOutputStream());

		OutputStream localOutputStream = new com.xk72.proxy.io.BodyOutputStream(localClientOutput);

		boolean clientEarlyClose = false;

		boolean chunkedOutput = false;

		if (bufferResponse || performedDecoding || replaying || !(clientOutput instanceof Http2OutputStream))
			serverConnection.prepare();

		if (!bufferResponse) {
			// Chunked output is used when the body length changed or was unknown. A decoded body
			// drops Content-Length, since the decoded size differs from the header.
			chunkedOutput = (performedDecoding || chunkedResponse) && chunkedResponseToClient && entityInput != null;

			final com.xk72.proxy.io.WriteResult result;

			if (chunkedOutput) {
				fields.setField("Transfer-Encoding", "chunked");
				if (!chunkedResponse)
					fields.removeField("Content-Length");
			} else if (performedDecoding)
				fields.removeField("Content-Length");

			result = localClientOutput.writeFields(fields, entityInput != null);
			proxyEvent.setResponseHeader(result.getFields());

			localClientOutput.flush();

			if (entityInput != null) {
				if (chunkedOutput)
					localOutputStream = new com.xk72.proxy.io.ChunkedOutputStream(localOutputStream);

				// A zero-length notification marks the start of body data for listeners.
				if (!replaying)
					proxy.fireResponseData(proxyEvent, copyBuffer, 0);

				int count = entityInput.read(copyBuffer, 0, BUFFER_SIZE);
				while (count != -1) {
					if (!replaying) {
						proxyEvent.setResponseSize(countingInputStream.getByteCount());

						proxy.fireResponseData(proxyEvent, copyBuffer, count);
					}

					try {
						localOutputStream.write(copyBuffer, 0, count);

						// Flushes after a short read or when no more input is ready, so the client
						// gets data promptly without a flush per full buffer.
						if (count != BUFFER_SIZE || entityInput.available() == 0)
							localOutputStream.flush();
					} catch (final IOException e) {
						// A write failure before any server bytes were read is rethrown. Later
						// failures stop the copy, and the connection is closed without draining.
						if (countingInputStream.getByteCount() == 0)
							throw e;

						clientEarlyClose = true;

						break;
					}
					count = entityInput.read(copyBuffer, 0, BUFFER_SIZE);
				}

				if (!clientEarlyClose) {
					count = rawInput.read(copyBuffer, 0, BUFFER_SIZE);
					while (count != -1) {
						count = rawInput.read(copyBuffer, 0, BUFFER_SIZE);
					}
				}

				if (!replaying) {
					proxyEvent.setReceivingBuffer(null);
					proxyEvent.setReceivingBufferLength(0);

					proxyEvent.setResponseSize(countingInputStream.getByteCount());
				}
			} else if (!replaying) {
				proxyEvent.setReceivingBuffer(null);
				proxyEvent.setReceivingBufferLength(0);

				proxyEvent.setResponseSize(0);
			}

			if (!replaying) {
				proxyEvent.setEndTime(new Date());
				proxy.eventResponseFinished(proxyEvent);
			}
		} else {
			// The buffered path sends a body only when the buffer holds bytes.
			final boolean hasEntity = proxyEvent.getReceivingBufferLength() > 0 && entityInput != null;

			chunkedOutput = chunkedResponse && chunkedResponseToClient && hasEntity;

			if (chunkedOutput)
				fields.setField("Transfer-Encoding", "chunked");
			else {
				// An existing Content-Length is rewritten to the buffered size; a 1,000-byte gzip
				// body decoded to 4,000 bytes is sent as Content-Length: 4000.
				if ((entityInput != null || proxyEvent.getReceivingBufferLength() > 0) && fields.getField("Content-Length") != null)
					fields.setField("Content-Length", String.valueOf(proxyEvent.getReceivingBufferLength()));
			}

			final com.xk72.proxy.io.WriteResult result = localClientOutput.writeFields(fields, hasEntity);
			proxyEvent.setResponseHeader(result.getFields());

			localClientOutput.flush();

			if (hasEntity) {
				if (chunkedOutput)
					localOutputStream = new com.xk72.proxy.io.ChunkedOutputStream(localOutputStream);

				try {
					localOutputStream.write(proxyEvent.getReceivingBuffer(), 0, proxyEvent.getReceivingBufferLength());
				} catch (final IOException e) {
					if (countingInputStream.getByteCount() == 0)
						throw e;

					clientEarlyClose = true;
				}
			}
		}

		localClientOutput.doNothing();

		try {
			// A failure while ending the body leaves the client stream in doubt, so the connection
			// is closed.
			localOutputStream.close();
		} catch (final IOException e) {
			forceClose = true;
		}

		if (clientEarlyClose) {
			forceClose = true;

			// The early close is recorded on the event and reported to listeners as a transaction
			// exception.
			proxyEvent.setException(new ProxyException("Client closed connection before receiving entire response"));

			proxy.fireTransactionException(proxyEvent);
		}

		if (!replaying)
			proxy.eventCompleted(proxyEvent);

		return forceClose;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
		// The cast to E is erased at run time, so the original exception is thrown unchanged. The
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (E) thrown;
	}

}

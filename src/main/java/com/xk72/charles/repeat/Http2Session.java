/*
 * Runs one HTTP/2 connection over an already-connected socket and multiplexes repeated requests
 * onto it as streams. The constructor does the client handshake (preface, SETTINGS out, server
 * SETTINGS in, ACK) and then starts a SessionRunner on a background thread to process frames.
 * openStream registers each new stream in streams, and RepeatStreamHandler removes it on close.
 * The streams monitor guards the map and also orders header writes through awaitWindow and
 * updateWindow. close resets all streams, waits for them to drain, then sends GOAWAY and closes
 * the socket.
 */
package com.xk72.charles.repeat;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http2.Frame;
import com.xk72.proxy.http2.EndPointStreamSink;
import com.xk72.proxy.http2.Http2InputStream;
import com.xk72.proxy.http2.Http2OutputStream;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.StreamTracker;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.NullOutputStream;
import com.xk72.proxy.routing.ThrottleControl;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

public class Http2Session {
    /**
     * The fixed connection preface an HTTP/2 client sends before any frame.
     */
    private static final byte[] clientPreface = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes();

    private final HttpRemoteConnection http1Connection;
    private final ProxyEvent proxyEvent;

    private final Http2ProxyHandler.Http2EndPoint clientEndPoint;
    private final Http2ProxyHandler.Http2EndPoint serverEndPoint;
    private final StreamTracker settings; // client settings

    /**
     * Highest stream id handed out so far; 0 until the first openStream.
     */
    volatile int lastStreamId = 0;

    /**
     * Despite its name, holds the id of the last stream whose header fields finished writing,
     * which awaitWindow compares against.
     */
    private volatile int windowSize = 0;
    /**
     * Open streams by id; guarded by its own monitor.
     */
    final Map<Integer, StreamPair> streams = new HashMap<Integer, StreamPair>();

    public Http2Session(HttpRemoteConnection connection, ProxyEvent proxyEvent) throws IOException {
        this.settings = new StreamTracker();
        this.http1Connection = connection;
        this.proxyEvent = proxyEvent;

        String name = http1Connection.getName();
        // The client end point has no input and discards its output, so only the server end point
        // talks to the socket.
        clientEndPoint = new ClientEndPoint(this,
                Http2ProxyHandler.Http2EndPoint.EndPointType.CLIENT,
                name, null, new HttpOutputStream(new NullOutputStream()));
        serverEndPoint = new Http2ProxyHandler.Http2EndPoint(
                Http2ProxyHandler.Http2EndPoint.EndPointType.SERVER, name,
                http1Connection.getInput(), http1Connection.getOutput());

        // Send client preface
        http1Connection.getOutput().write(clientPreface, 0, clientPreface.length);

        // Send HTTP/2 settings, (client -> server)
        byte[] payload = new byte[12];
        // Two SETTINGS entries of six bytes each (two-byte id, four-byte value): push turned off
        // and the largest possible initial stream window.
        Frame.writeShort(payload, 0, (short) 2); // ENABLE_PUSH
        Frame.writeInt(payload, 2, 0);
        Frame.writeShort(payload, 6, (short) 4); // INITIAL_WINDOW_SIZE
        Frame.writeInt(payload, 8, Integer.MAX_VALUE);
        Frame frame = new Frame(Frame.Type.SETTINGS, (byte)0, 0, payload, 0, payload.length);
        // The same frame is applied as local settings on the server side and as peer settings on
        // the client side, so both end points agree on what was advertised.
        serverEndPoint.applyLocalSettings(frame);
        clientEndPoint.applyPeerSettings(frame);

        serverEndPoint.sendFrame(frame);
        serverEndPoint.setWindowLimit(-16711680);

        // Accept settings (server -> client)
        byte[] buffer = new byte[16];
        // Blocks until the server's first frame arrives, then applies it the mirrored way: local
        // on the client side, peer on the server side.
        frame = Frame.read(serverEndPoint.getInput(), buffer);
        clientEndPoint.applyLocalSettings(frame);
        serverEndPoint.applyPeerSettings(frame);

        // Send settings ACK (client -> server)
        frame = new Frame(Frame.Type.SETTINGS, (byte) 1, 0, new byte[0], 0, 0);
        serverEndPoint.sendFrame(frame);

        // Start frame processing
        SessionRunner sessionRunner = new SessionRunner(this, false,
                serverEndPoint, clientEndPoint,
                new StreamRegistry(this),
                new FrameReader(this));
        // The runner processes frames in the background and closes this session when it ends.
        BackgroundExecutor.submitRunnable(sessionRunner);
    }

    /**
     * Returns null for an id never registered or already removed.
     */
    final StreamPair getStream(int streamId) {
        synchronized (streams) {
            return streams.get(streamId);
        }
    }

    /**
     * Resets both sinks of every open stream, ignoring errors, then blocks on the streams monitor
     * until the map is empty, relying on each stream's handler to remove itself. An interrupt
     * during that wait surfaces as InterruptedIOException and skips the GOAWAY.
     */
    public void close() throws IOException {
        synchronized (streams) {
            for (StreamPair streamPair : streams.values()) {
                try {
                    streamPair.getRequestStream().resetStream(0, null);
                } catch (IOException ex) {
                    // ignore
                }
            }
            for (StreamPair streamPair : streams.values()) {
                try {
                    streamPair.getResponseStream().resetStream(0, null);
                } catch (IOException ex) {
                    // ignore
                }
            }
            // Wait for streams to close
            while (!streams.isEmpty()) {
                try {
                    streams.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
        }
        // Send GOAWAY if socket is active
        if (http1Connection.isConnected()) {
            try {
                // GOAWAY payload of last stream id 0 and error code 0; the socket is closed in
                // finally even if sending fails.
                byte[] goAwayData = new byte[8];
                Frame.writeStreamId(goAwayData, 0, 0);
                Frame.writeInt(goAwayData, 4, 0);
                Frame goAwayFrame = new Frame(Frame.Type.GOAWAY, (byte) 0, 0, goAwayData, 0, goAwayData.length);
                serverEndPoint.sendFrame(goAwayFrame);
            } finally {
                http1Connection.close();
            }
        }
    }

    public boolean isConnected() {
        return http1Connection.isConnected();
    }

    /**
     * Blocks until the stream with the given id has written its header fields. Example: stream 5
     * passes 3 and waits while windowSize is 1, waking after stream 3 calls updateWindow(3). The
     * first stream passes 0, which never waits. An interrupt ends the wait early.
     */
    protected void awaitWindow(int streamId) {
        synchronized (streams) {
            try {
                while (windowSize < streamId) {
                    streams.wait();
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Records that this stream's header fields are written and wakes every waiter on the streams
     * monitor, including close.
     */
    protected void updateWindow(int streamId) {
        synchronized (streams) {
            windowSize = streamId;
            streams.notifyAll();
        }
    }


    /**
     * Allocates the next odd stream id (1, 3, 5, ...) and builds its streams under the lock, so
     * ids and the previous-id chain stay consistent between concurrent callers. The
     * RepeatOutputStream gets the id before its own, which chains header writes into id order.
     */
    public RepeatStream openStream(ThrottleControl throttleControl, Transaction transaction) throws IOException {
        int previousStreamId;
        int streamId;
        Http2InputStream requestData;
        Http2InputStream requestFields;
        Http2OutputStream responseFields;
        RepeatOutputStream responseData;

        synchronized (streams) {
            previousStreamId = lastStreamId;
            streamId = lastStreamId == 0 ? 1 : lastStreamId + 2;
            lastStreamId = streamId;
            requestData = new Http2InputStream(throttleControl, streamId, clientEndPoint);
            requestFields = new Http2InputStream(throttleControl, streamId, serverEndPoint);
            responseFields = new Http2OutputStream(null, streamId, requestFields, clientEndPoint);
            responseData = new RepeatOutputStream(this, settings, streamId, requestData, serverEndPoint, previousStreamId, streamId);
            streams.put(streamId, new StreamPair(
                    new EndPointStreamSink(requestData, responseData),
                    new EndPointStreamSink(requestFields, responseFields)));
        }

        if (transaction.hasRequestBody()) {
            // The whole stored request body, or an empty array when there is none, is fed in at
            // once as the stream's request data.
            requestData.receiveData(transaction.getRequestBody());
        } else {
            requestData.receiveData(new byte[0]);
        }

        RepeatStreamHandler streamHandler = new RepeatStreamHandler(this,
                http1Connection,
                proxyEvent,
                streamId == 1,
                requestFields, responseData, null, streamId);

        return new RepeatStream(streamHandler, requestData, responseFields);
    }
}

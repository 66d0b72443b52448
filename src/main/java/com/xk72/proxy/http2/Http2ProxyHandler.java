/*
 * Relays one HTTP/2 connection between a client and a server. The constructor builds a
 * client-facing and a server-facing Http2EndPoint; run copies the 24-byte connection preface to
 * the server, ends the connection event, starts one FrameHandler per direction on the background
 * executor, waits for the client direction, shuts down the frame queue and rethrows the first
 * recorded error. newStream and newPushStream build, per stream, cross-linked inputs and outputs
 * wrapped in a client session and a server connection. Http2EndPoint keeps each side's settings,
 * HPACK state and flow-control counts.
 */
package com.xk72.proxy.http2;

import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class Http2ProxyHandler {
   /**
    * Event attribute whose value, set by markPushPromiseDisabled, is copied into pushPromiseValue
    * when the handler is built.
    */
   public static final String DISABLE_PUSH_PROMISE = "Http2ProxyHandler.disablePushPromise";

   /**
    * Sets the attribute to level only when the event's location matches the rules.
    */
   public static void markPushPromiseDisabled(ProxyEvent event, Collection<? extends LocationRule> ruleset, String level) {
      if (LocationMatcher.matches(event.toLocation(), ruleset, true, true)) {
         event.setAttribute(DISABLE_PUSH_PROMISE, level);
      }
   }

   private final SocketProxyServer serverContext;
   private final HttpProxyHandler httpContext;
   private final ProxyEvent event;

   final Connection connection;
   private final ConnectionStreams proxyContext;
   private final ConnectRemoteConnection remoteConnection;

   private final Http2EndPoint clientEndPoint;
   private final Http2EndPoint serverEndPoint;

   /**
    * Set by the first newStream call, so only the first stream's server connection receives true
    * as its push-promise argument.
    */
   private final AtomicBoolean disablePushPromiseFlag = new AtomicBoolean(false);
   final FrameQueue frameQueue;
   private final String pushPromiseValue;

   public Http2ProxyHandler(SocketProxyServer serverContext, HttpProxyHandler httpContext, ProxyEvent event, Connection connection, ConnectionStreams proxyContext, ConnectRemoteConnection remoteConnection) {
      this.serverContext = serverContext;
      this.httpContext = httpContext;
      this.event = event;

      this.connection = connection;

      this.proxyContext = proxyContext;
      this.remoteConnection = remoteConnection;

      {
         Object prop = this.event.getAttribute(DISABLE_PUSH_PROMISE);
         // Null when the attribute is absent, otherwise its string form.
         pushPromiseValue = prop == null ? null : String.valueOf(prop);
      }

      String name = remoteConnection.getName();
      clientEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.CLIENT, name,
            proxyContext.getInput(), proxyContext.getOutput());
      serverEndPoint = new Http2EndPoint(Http2EndPoint.EndPointType.SERVER, name,
            remoteConnection.getInput(), remoteConnection.getOutput());
      frameQueue = new FrameQueue();
   }

   public void run() throws IOException {
      // send preface to server
      {
         // Must finish before the frame handlers start reading, because the preface is not a
         // frame.
         writePreface();
      }

      serverContext.eventEnded(event);

      // One handler per direction; only the client-to-server one gets true as its first argument,
      // and only when pushPromiseValue is set.
      FrameHandler forwardClient =
            new FrameHandler(pushPromiseValue != null,
                  clientEndPoint, serverEndPoint,
                  new ClientStreams(this),
                  new FlowControlledFrameReader(this));

      FrameHandler forwardServer =
            new FrameHandler(false,
                  serverEndPoint, clientEndPoint,
                  new PromiseStreams(this),
                  new FrameReader(this));

      Future<?> client = BackgroundExecutor.submitRunnable(forwardClient);
      BackgroundExecutor.submitRunnable(forwardServer);

      // when client dies, we can shut this down too
      try {
         // Only the client direction is awaited; a server-direction error counts only if recorded
         // by the time of the checks below.
         client.get();
      } catch (InterruptedException | ExecutionException e) {
         // ignore
      }

      // shutdown frame queue, don't need it anymore
      try {
         frameQueue.shutdown();
      } catch (InterruptedException e) {
         // ignore
      }

      // throw first error
      if (forwardClient.getError() != null) {
         throw forwardClient.getError();
      }
      if (forwardServer.getError() != null) {
         throw forwardServer.getError();
      }
   }

   public Http2Stream newStream(int streamId) {
      // Each output takes the input from the opposite side as its flowControl, so each direction
      // ends its stream only when the other side's read is done; only the server-bound output is
      // tracked, in clientStreams.
      Http2InputStream httpProxyInput = new Http2InputStream(serverContext, streamId, clientEndPoint);
      Http2InputStream httpRemoteInput = new Http2InputStream(serverContext, streamId, serverEndPoint);

      Http2OutputStream httpProxyOutput = new Http2OutputStream(null, streamId, httpRemoteInput, clientEndPoint);
      Http2OutputStream httpRemoteOutput = new Http2OutputStream(clientStreams, streamId, httpProxyInput, serverEndPoint);

      Http2Session proxySession = new Http2Session(proxyContext, httpProxyInput, httpProxyOutput);
      Http2ServerConnection remoteSession = new Http2ServerConnection(remoteConnection, event, !disablePushPromiseFlag.getAndSet(true),
            httpRemoteInput, httpRemoteOutput, new ClientEventForwarder(this));
      return new Http2Stream(remoteConnection.getName(), frameQueue,
            httpContext, streamId, proxySession, remoteSession, event.getConnection());
   }

   public Http2Stream newPushStream(int promisedById, int promisedId) {
      // For a pushed stream both inputs read from the server endpoint, one on the promising stream
      // and one on the promised stream, and the server-bound output is a PushPromiseOutputStream
      // tracked in serverStreams.
      Http2InputStream httpProxyInput = new Http2InputStream(serverContext, promisedById, serverEndPoint);
      Http2InputStream httpRemoteInput = new Http2InputStream(serverContext, promisedId, serverEndPoint);

      Http2OutputStream httpProxyOutput = new Http2OutputStream(null, promisedId, httpRemoteInput, clientEndPoint);
      Http2OutputStream httpRemoteOutput = new PushPromiseOutputStream(serverStreams, promisedId,
            promisedById, httpProxyInput, serverEndPoint, httpRemoteInput, clientEndPoint);

      Http2Session proxySession = new Http2Session(proxyContext, httpProxyInput, httpProxyOutput);
      // Pushed streams always pass false as the push-promise argument.
      Http2ServerConnection remoteSession = new Http2ServerConnection(remoteConnection, event, false,
            httpRemoteInput, httpRemoteOutput, new ServerEventForwarder(this));
      return new Http2Stream(remoteConnection.getName(), frameQueue,
            httpContext, promisedId, proxySession, remoteSession, event.getConnection());
   }

   protected void applyConnectionAttribute(ProxyEvent event) {
      if (pushPromiseValue != null) {
         event.setConnectionAttribute("Push Promise Disabled", pushPromiseValue);
      }
   }

   /**
    * Tracks streams written to the server endpoint whose headers have not been sent yet.
    */
   private final StreamTracker clientStreams = new StreamTracker();

   /**
    * Tracks pushed streams only, through PushPromiseOutputStream in newPushStream.
    */
   private final StreamTracker serverStreams = new StreamTracker();

   private void writePreface() throws IOException {
      // The HTTP/2 client connection preface is exactly 24 bytes and is relayed unchanged.
      byte[] preface = new byte[24];

      // read the client's connection preface
      proxyContext.getInput().readFully(preface, 0, 24);

      // forward it to the server
      remoteConnection.getOutput().write(preface, 0, 24);
   }

   /**
    * One side of the relayed connection: its streams, HPACK decoder and encoder, the settings each
    * side sent, and flow-control counts guarded by this object's monitor, on which writeWindow
    * waits and window or settings changes notify.
    */
   public static class Http2EndPoint {
      /**
       * Which side of the proxied connection an end point faces.
       */
      public enum EndPointType {
         CLIENT, SERVER
      }

      public static final int STALL_TIMEOUT_MS = 2999;
      /**
       * 16384 is the HTTP/2 default and minimum max frame size; 65535 is the default initial
       * window, also used here as the fixed connection send window.
       */
      public static final int DEFAULT_MAX_FRAME_SIZE = 0x4000; // 16KB
      public static final int MAX_WINDOW_SIZE = (1 << 16) - 1; // 64 KB - 1
      private static final int DEFAULT_WINDOW_SIZE = MAX_WINDOW_SIZE;

      private final EndPointType endPointType;
      private final String name;

      final HttpInputStream input;
      private final HttpOutputStream output;
      final HeaderBlockReader headerReader;
      private final HeaderEncoder encoder;
      /**
       * Both arrays hold the six standard settings at id - 1: header table size, enable push, max
       * concurrent streams, initial window size, max frame size, max header list size.
       */
      private final int[] peerSettings;
      private final int[] localSettings;
      private volatile int maxFrameSize;
      private volatile int peerWindowSize;
      private volatile int initialWindowSize;

      /**
       * windowLimit and windowUsed count bytes received on the connection for WINDOW_UPDATE
       * replies; connectionWindowUsed counts bytes sent against the 65535 connection window.
       */
      private int windowLimit;
      private int windowUsed = 0;
      private int connectionWindowUsed;
      /**
       * Reusable WINDOW_UPDATE frame; sendWindowUpdate patches its stream id and increment in
       * place under a lock on this array.
       */
      private byte[] windowUpdateFrame;

      /**
       * Set once a SETTINGS frame has been sent through sendFrame.
       */
      private boolean settingsAcked;
      private boolean closed;

      private volatile int lastStreamId;
      private volatile int lastFrameId;


      public Http2EndPoint(EndPointType endPointType, String name, HttpInputStream input, HttpOutputStream output) {
         this.headerReader = new HeaderBlockReader();
         this.encoder = new HeaderEncoder();
         // values indexed by settings id - 1
         this.peerSettings = new int[]{4096, 1, -1, DEFAULT_WINDOW_SIZE, DEFAULT_MAX_FRAME_SIZE, -1};
         this.localSettings = new int[]{4096, 1, -1, DEFAULT_WINDOW_SIZE, DEFAULT_MAX_FRAME_SIZE, -1};
         this.maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
         this.peerWindowSize = MAX_WINDOW_SIZE;
         this.initialWindowSize = MAX_WINDOW_SIZE;
         this.windowLimit = 0;
         this.connectionWindowUsed = 0;
         this.windowUpdateFrame = new Frame(Frame.Type.WINDOW_UPDATE, (byte) 0, 0, new byte[4], 0, 4).getBytes();
         this.settingsAcked = false;
         this.closed = false;
         this.lastStreamId = -1;
         this.lastFrameId = -1;
         this.endPointType = endPointType;
         this.name = name;
         this.input = input;
         this.output = output;
      }

      public EndPointType getEndPointType() {
         return this.endPointType;
      }

      public String getName() {
         return this.name;
      }

      public void setLastStreamId(int id) {
         this.lastStreamId = id;
      }

      public int getLastStreamId() {
         return this.lastStreamId;
      }

      public void setLastFrameId(int lastFrameId) {
         this.lastFrameId = lastFrameId;
      }

      public int getLastFrameId() {
         return this.lastFrameId;
      }

      public HttpInputStream getInput() {
         return this.input;
      }

      public HttpOutputStream getOutput() {
         return this.output;
      }

      public HeaderEncoder getEncoder() {
         return this.encoder;
      }

      public int getMaxFrameSize() {
         return this.maxFrameSize;
      }

      public void setMaxFrameSize(int size) {
         this.maxFrameSize = size;
      }

      private void setInitialWindowSize(int size) {
         this.initialWindowSize = size;
      }

      private synchronized void signalSettingsAck() {
         if (!this.settingsAcked) {
            this.settingsAcked = true;
            this.notifyAll();
         }

      }

      /**
       * No timeout: only a sent SETTINGS frame or an interrupt ends the wait.
       */
      public synchronized void awaitSettingsAck() throws InterruptedException {
         while(!this.settingsAcked) {
            this.wait();
         }

      }

      public void applyLocalSettings(Frame settings) {
         byte[] payload = settings.getBytes();

         // Entries are 6 bytes, a 2-byte id then a 4-byte value, after the 9-byte frame header,
         // and a trailing partial entry is ignored; for example 00 04 00 01 00 00 is id 4, value
         // 65536.
         for(int index = 9; index + 6 <= payload.length; ) {
            int id = (Byte.toUnsignedInt(payload[index++]) << 8) + Byte.toUnsignedInt(payload[index++]);
            int value = Frame.readInt(payload, index);
            index += 4;
            if (id == 0) {
               throw new IllegalStateException("Illegal settings id " + id);
            }

            if (id <= this.localSettings.length) {
               this.localSettings[id - 1] = value;
            }

            // Local table size goes to the header reader, while the peer's goes to the encoder.
            if (id == 1) { // header table size
               this.headerReader.setMaxTableSize(value);
            }

            if (id == 4) { // initial window size
               this.setInitialWindowSize(value);
            }
         }

      }

      public void applyPeerSettings(Frame settings) {
         byte[] payload = settings.getBytes();

         for(int index = 9; index + 6 <= payload.length; ) {
            int id = (Byte.toUnsignedInt(payload[index++]) << 8) + Byte.toUnsignedInt(payload[index++]);
            int value = Frame.readInt(payload, index);
            index += 4;
            if (id == 0) {
               throw new IllegalStateException("Illegal settings id " + id);
            }

            // HTTP/2 allows max frame sizes from 16384 to 16777215 (0xFFFFFF); anything outside is
            // rejected before being stored.
            if (id == 5 && (value < DEFAULT_MAX_FRAME_SIZE || value > 0xFFFFFF)) { // max frame size
               throw new IllegalStateException("Illegal max frame size " + value);
            }

            if (id <= this.peerSettings.length) {
               this.peerSettings[id - 1] = value;
            }

            if (id == 1) { // header table size
               this.encoder.setMaxTableSize(value);
            }

            // Wakes writers waiting in writeWindow, since the stream windows change.
            if (id == 4) { // initial window size
               this.setPeerWindowSize(value);
            }

            if (id == 5) { // max frame size
               this.setMaxFrameSize(value);
            }
         }

      }

      /**
       * Returns the live array, so writes by callers change the stored settings.
       */
      public int[] getLocalSettings() {
         return this.localSettings;
      }

      public int[] getPeerSettings() {
         return this.peerSettings;
      }

      /**
       * Example: with limit 0 and 70000 bytes received, a stream-0 WINDOW_UPDATE of 70000 is sent
       * and the count drops to 0; limits above 65535 are rejected.
       */
      public synchronized void setWindowLimit(int limit) {
         if (limit > MAX_WINDOW_SIZE) {
            throw new IllegalStateException("Bad flow control window size " + (MAX_WINDOW_SIZE - limit));
         } else {
            this.windowLimit = limit;
            int delta = this.windowUsed - this.windowLimit;
            if (delta > 0) {
               this.sendWindowUpdate(0, delta, true);
               this.windowUsed -= delta;
            }

         }
      }

      /**
       * Adds consume to the connection count, replying for the excess over windowLimit once it
       * reaches 65535, then to the stream credit. With needReset, the credit is sent once it plus
       * min(65535, initial/4) exceeds the initial window: at 65535, 50000 gives 66383, is sent and
       * 0 returned; 40000 gives 56383 and is kept.
       */
      public int consumeWindow(int streamId, int consume, int available, boolean needReset) {
         synchronized(this) {
            this.windowUsed += consume;
            if (this.windowUsed >= MAX_WINDOW_SIZE) {
               this.setWindowLimit(this.windowLimit);
            }
         }

         available += consume;
         needReset = needReset && available + Math.min(MAX_WINDOW_SIZE, this.initialWindowSize / 4) > this.initialWindowSize;
         if (needReset) {
            this.sendWindowUpdate(streamId, available, true);
            available = 0;
         }

         return available;
      }

      public int getInitialWindowSize() {
         return this.initialWindowSize;
      }

      /**
       * Normally reports consume back to the peer and returns available minus consume; if the
       * subtraction raises the value, it sends available plus Integer.MAX_VALUE and returns
       * -Integer.MAX_VALUE.
       */
      public int consumeWindowOrReset(int streamId, int consume, int available, boolean flush) throws IOException {
         int updatedAvailable = available - consume;
         if (updatedAvailable > available) {
            this.sendWindowUpdate(streamId, available + Integer.MAX_VALUE, flush);
            updatedAvailable = -Integer.MAX_VALUE;
         } else {
            this.sendWindowUpdate(streamId, consume, flush);
         }

         return updatedAvailable;
      }

      private void sendWindowUpdate(int streamId, int inc, boolean flush) {
         synchronized(this.windowUpdateFrame) {
            // Offsets follow the HTTP/2 frame layout: stream id at byte 5 of the header, increment
            // as the 4-byte payload at byte 9.
            Frame.writeStreamId(this.windowUpdateFrame, 5, streamId);
            Frame.writeStreamId(this.windowUpdateFrame, 9, inc);
            Frame windowUpdate = new Frame(this.windowUpdateFrame);
            if (flush) {
               this.sendFrame(windowUpdate);
            } else {
               Frame.write(this, windowUpdate);
            }

         }
      }

      public void sendFrame(Frame frame) {
         Frame.write(this, frame);
         if (frame.getType() == Frame.Type.SETTINGS) {
            this.signalSettingsAck();
         }

      }

      private synchronized void setPeerWindowSize(int size) {
         this.peerWindowSize = size;
         this.notifyAll();
      }

      /**
       * Returns credit for sent bytes; an amount that would raise usage is rejected, and waiters
       * are woken even for 0 so they re-check.
       */
      public synchronized int releaseConnectionWindow(int amount) {
         if (amount != 0) {
            int newWindowSize = this.connectionWindowUsed - amount;
            if (newWindowSize > this.connectionWindowUsed) {
               throw new IllegalStateException();
            }

            this.connectionWindowUsed = newWindowSize;
         }

         this.notifyAll();
         return this.connectionWindowUsed;
      }

      /**
       * Grants the minimum of desired, connection window and stream window, charging it to the
       * connection; without wait a shortfall yields 0. Waiting releases this monitor in 1-second
       * steps and fails after 2999 ms. Example: desired 16384, 60000 used on the connection, 10000
       * on the stream: min(16384, 5535, 55535) = 5535, so 0 without wait.
       */
      public synchronized int writeWindow(int desired, Http2OutputStream stream, boolean wait) throws IOException {
         int available = this.availableWindow(desired, stream);
         if (wait) {
            long lastUpdate = System.currentTimeMillis();

            while(available <= 0) {
               long now = System.currentTimeMillis();
               long timeSinceLastUpdate = now - lastUpdate;
               if (timeSinceLastUpdate > 2999L) {
                  throw new IOException("Stream " + stream.getStreamId() + " not progressing.");
               }

               try {
                  this.wait(1000L);
               } catch (InterruptedException e) {
                  throw new InterruptedIOException();
               }

               available = this.availableWindow(desired, stream);
            }
         } else if (available < desired) {
            available = 0;
         }

         this.connectionWindowUsed += available;
         return available;
      }

      private int availableWindow(int desired, Http2OutputStream stream) throws InterruptedIOException {
         // Once closed, every pending and new window request fails.
         if (this.closed) {
            throw new InterruptedIOException();
         } else {
            // A negative usage large enough to wrap the subtraction below zero counts as an
            // unlimited window.
            int connectionWindow = MAX_WINDOW_SIZE - this.connectionWindowUsed;
            if (connectionWindow < 0 && this.connectionWindowUsed < 0) {
               connectionWindow = Integer.MAX_VALUE;
            }

            int streamWindowUsage = stream.getWindowSize();
            int streamWindow = this.peerWindowSize - streamWindowUsage;
            if (streamWindow < 0 && streamWindowUsage < 0) {
               streamWindow = Integer.MAX_VALUE;
            }

            return this.minOf3(desired, connectionWindow, streamWindow);
         }
      }

      private int minOf3(int a, int b, int c) {
         return Math.min(Math.min(a, b), c);
      }

      /**
       * Wakes writers in writeWindow so they fail at once instead of waiting out the stall limit.
       */
      public synchronized void markClosed() {
         this.closed = true;
         this.notifyAll();
      }

      @Override
      public String toString() {
         return this.name + " " + this.endPointType;
      }
   }
}

package com.xk72.proxy.http2;

import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationRule;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionStreams;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpContext;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.util.BackgroundExecutor;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class Http2ProxyHandler {
   public static final String DISABLE_PUSH_PROMISE = "Http2ProxyHandler.disablePushPromise";

   public static void markPushPromiseDisabled(ProxyEvent event, Collection<? extends LocationRule> ruleset, String level) {
      if (LocationMatcher.matches(event.toLocation(), ruleset, true, true)) {
         event.setAttribute(DISABLE_PUSH_PROMISE, level);
      }
   }

   private final SocketProxyServer serverContext;
   private final HttpContext httpContext;
   private final ProxyEvent event;

   final Connection connection;
   private final ConnectionStreams proxyContext;
   private final ConnectRemoteConnection remoteConnection;

   private final Http2ProxyHandler$Http2EndPoint clientEndPoint;
   private final Http2ProxyHandler$Http2EndPoint serverEndPoint;

   private final AtomicBoolean disablePushPromiseFlag = new AtomicBoolean(false);
   final FrameQueue frameQueue;
   private final String pushPromiseValue;

   public Http2ProxyHandler(SocketProxyServer serverContext, HttpContext httpContext, ProxyEvent event, Connection connection, ConnectionStreams proxyContext, ConnectRemoteConnection remoteConnection) {
      this.serverContext = serverContext;
      this.httpContext = httpContext;
      this.event = event;

      this.connection = connection;

      this.proxyContext = proxyContext;
      this.remoteConnection = remoteConnection;

      {
         Object prop = this.event.getAttribute(DISABLE_PUSH_PROMISE);
         pushPromiseValue = prop == null ? null : String.valueOf(prop);
      }

      String name = remoteConnection.getName();
      clientEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.CLIENT, name,
            proxyContext.getInput(), proxyContext.getOutput());
      serverEndPoint = new Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType.SERVER, name,
            remoteConnection.getInput(), remoteConnection.getOutput());
      frameQueue = new FrameQueue();
   }

   public void run() throws IOException {
      // send preface to server
      {
         writePreface();
      }

      serverContext.notifyEvent(event);

      FrameForwarder forwardClient =
            new FrameForwarder(pushPromiseValue != null,
                  clientEndPoint, serverEndPoint,
                  new ClientStreams(this),
                  new FlowControlledFrameReader(this));

      FrameForwarder forwardServer =
            new FrameForwarder(false,
                  serverEndPoint, clientEndPoint,
                  new PromiseStreams(this),
                  new FrameReader(this));

      Future<?> client = BackgroundExecutor.submitRunnable(forwardClient);
      BackgroundExecutor.submitRunnable(forwardServer);

      // when client dies, we can shut this down too
      try {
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
      Http2InputStream httpProxyInput = new Http2InputStream(serverContext, promisedById, serverEndPoint);
      Http2InputStream httpRemoteInput = new Http2InputStream(serverContext, promisedId, serverEndPoint);

      Http2OutputStream httpProxyOutput = new Http2OutputStream(null, promisedId, httpRemoteInput, clientEndPoint);
      Http2OutputStream httpRemoteOutput = new PushPromiseOutputStream(serverStreams, promisedId,
            promisedById, httpProxyInput, serverEndPoint, httpRemoteInput, clientEndPoint);

      Http2Session proxySession = new Http2Session(proxyContext, httpProxyInput, httpProxyOutput);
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

   private final StreamTracker serverStreams = new StreamTracker();

   private void writePreface() throws IOException {
      byte[] preface = new byte[24];

      // read the client's connection preface
      proxyContext.getInput().readFully(preface, 0, 24);

      // forward it to the server
      remoteConnection.getOutput().write(preface, 0, 24);
   }
}

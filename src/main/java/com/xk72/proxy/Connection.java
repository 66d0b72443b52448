/*
 * Tracks one client connection, the server connections opened for it (its handlers) and its
 * lifecycle flags. For each request, selectHandler either picks a matching handler from a
 * copy-on-write list or creates one and appends it. lookupAddress searches the same list for an
 * address resolved earlier, and closeAll and reset close everything down. The flags and labels are
 * volatile so other threads see updates at once. finish and pollFinished work as a pair: if a
 * close was requested before finish runs, finish closes the client streams.
 */
package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpRemoteConnection;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.ssl.SSLRemoteConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single client connection together with the
 * server connections opened on its behalf.
 */
public class Connection {
   private final Connection parent;
   private final SocketProxyServer context;
   private final ConnectionStreams channel;
   private final Route route; 
   /**
    * A CopyOnWriteArrayList lets selectHandler, lookupAddress and handlerIterator loop without a
    * lock while addHandler or closeAll change the list; each loop sees a snapshot taken when it
    * began.
    */
   private final List<ServerConnection> handlers = new CopyOnWriteArrayList<ServerConnection>();
   /**
    * Stays null until setType or markUnused runs.
    */
   private volatile Connection.Type type;
   private volatile boolean finished = false;
   private volatile boolean closeRequested = false;
   private volatile boolean shutdownFlag = false;
   private volatile String alias;
   private volatile String annotation;
   private volatile String description;
   private volatile String clientProcess;

   public Connection(SocketProxyServer context, Connection parent, ConnectionStreams channel, Route route, ServerConnection serverConnection) {
      this.context = context;
      this.parent = parent;
      this.channel = channel;
      this.route = route;
      if (serverConnection != null) {
         addHandler(serverConnection);
      }
   }

   public Route getRoute() {
      return route;
   }

   /**
    * The type can be set only once: repeating the same type does nothing, while a different one
    * throws, e.g. HTTP then HTTPS raises IllegalStateException.
    */
   public void setType(Type type) {
      if (this.type == null) {
         this.type = type;
      } else if (this.type != type) {
         throw new IllegalStateException("Already initialised with different type");
      }
   }

   /**
    * Fills in UNUSED only when no type is set yet, so it never overrides or throws; afterwards
    * setType with any other type throws.
    */
   public void markUnused() {
      if (this.type == null) {
         this.type = Type.UNUSED;
      }
   }

   public Connection getParent() {
      return parent;
   }

   /**
    * How the client connection reached the proxy.
    */
   public static enum Route {
      HTTP("HTTP"), SOCKS("SOCKS"), SOCKS_HTTP("SOCKS (HTTP)"), REVERSE("Reverse Proxy"), FORWARD("Port Forwarding"), FORWARD_HTTP("Port Forwarding (HTTP)");

      private final String displayName;

      Route(String displayName) {
         this.displayName = displayName;
      }

      /**
       * The connection argument is not consulted, so every route returns its fixed label.
       */
      public String getDisplayName(Connection connection) {
         return displayName;
      }
   }

   /**
    * What the connection carries; HTTP/1 shows the protocol version noted on the connection.
    */
   public static enum Type {
      HTTP("HTTP"), HTTPS("HTTPS"), UNUSED("Unused"), HTTP_1("HTTP/1"), HTTP_2("HTTP/2"), WEBSOCKET("WebSocket"), OPAQUE("Opaque"), OPAQUE_TLS("Opaque TLS"), PROXIED("Proxied");

      private final String displayName;

      Type(String displayName) {
         this.displayName = displayName;
      }

      public String getDisplayName(Connection connection) {
         // Only HTTP_1 consults the connection: if its annotation is "X", the label is "X" rather
         // than "HTTP/1"; every other type, or a null connection or annotation, gives the fixed
         // label.
         if (this == HTTP_1 && connection != null && connection.getAnnotation() != null) {
            return connection.getAnnotation();
         }
         return displayName;
      }
   }

   public Type getType() {
      return type;
   }

   public void reset() {
      // The flag is set before anything closes, so isShutdown already reports true while teardown
      // runs; each close swallows its IOException so the handlers are closed even if the channel
      // fails.
      shutdownFlag = true;
      try {
         channel.close();
      } catch (IOException e) {
         // ignore
      }
      try {
         closeAll();
      } catch (IOException e) {
         // ignore
      }
   }

   public boolean isShutdown() {
      return shutdownFlag;
   }

   public void finish() {
      // A close requested earlier through pollFinished(true) is carried out here; without such a
      // request the channel stays open.
      finished = true;
      if (closeRequested) {
         try {
            channel.close();
         } catch (IOException e) {
            // ignore
         }
      }
   }

   /**
    * A request made after finish has already run is only recorded and closes nothing; the returned
    * true tells the caller that finish has happened.
    */
   public boolean pollFinished(boolean requestClose) {
      if (requestClose) {
         closeRequested = true;
      }
      return finished;
   }

   public void clearCloseRequest() {
      // Cancels a pending request, so a later finish leaves the channel open.
      closeRequested = false;
   }

   public ConnectionStreams getStreams() {
      return channel;
   }

   public Iterator<ServerConnection> handlerIterator(){
      return handlers.iterator();
   }

   /**
    * Picks the server connection for the request: a new SSL
    * connection for CONNECT, otherwise an existing connection
    * to the same destination if possible, else a new one.
    */
   public ServerConnection selectHandler(ProxyEvent p) throws ProxyException {
      if (p.getMethod().equalsIgnoreCase("CONNECT")) {
         // CONNECT never reuses a handler: it always appends a fresh SSL connection.
         return addHandler(new SSLRemoteConnection(context));
      }
      final boolean reuseAllowed;
      // Plain http handlers may be reused in any state, https ones only when isReady; any other
      // scheme throws, quoting the request line from the header cast to HttpFields.
      if (HttpUtils.isHttpScheme(p.getProtocol())) {
         reuseAllowed = true;
      } else if (HttpUtils.isHttpsScheme(p.getProtocol())) {
         reuseAllowed = false;
      } else {
         throw new ProxyException("Unsupported protocol \"" + p.getProtocol() + "\" in request \"" + ((HttpFields) p.getRequestHeader()).getRequestString() + "\"");
      }

      // see if we can reuse an existing connection
      for(ServerConnection handler : handlers){
         if (reuseAllowed || handler.isReady()) {
            // The first handler in insertion order whose target matches wins.
            if(!handler.isForOtherTarget(p)) {
               return handler;
            }
         }
      }

      // With no match, a new handler for the request's scheme is appended.
      if (reuseAllowed) {
         return addHandler(new HttpRemoteConnection(context));
      } else {
         return addHandler(new SSLRemoteConnection(context));
      }
   }

   /**
    * Find a previously resolved address for the hostname
    * in case it is used again for this connection
    * 
    * @param hostname the hostname to match
    * 
    * @return an InetAddress for the hostname, or null if not
    *         available
    */
   public InetAddress lookupAddress(String hostname) {
      for(ServerConnection handler : handlers){
         // Only KeepAliveConnection handlers hold a resolved address; hostname must not be null,
         // and getHostName may need a reverse lookup when the address was built from an IP alone.
         if (handler instanceof KeepAliveConnection) {
            final KeepAliveConnection keepAliveConnection = (KeepAliveConnection)handler;
            final InetAddress addr = keepAliveConnection.getAddress();
            if (addr != null) {
               if (hostname.equals(addr.getHostName())) {
                  return addr;
               }
            }
         }
      }

      return null;
   }

   /**
    * Synchronized with closeAll, so a handler cannot be added between closeAll's close loop and
    * its clear and then be dropped without being closed.
    */
   private synchronized ServerConnection addHandler(ServerConnection chandler) {
      handlers.add(chandler);
      return chandler;
   }

   public synchronized void closeAll() throws IOException{
      IOException firstError = null;
      // Every handler gets its close call even if an earlier one fails; only the first IOException
      // is rethrown after the list is cleared, and later ones are lost.
      for(ServerConnection conn : handlers){
         try {
            conn.close();
         } catch (IOException e) {
            if (firstError == null) {
               firstError = e;
            }
         }
      }
      handlers.clear();
      if (firstError != null) {
         throw firstError;
      }
   }

   public String getAlias() {
      return alias;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   public String getAnnotation() {
      return annotation;
   }

   public void setAnnotation(String annotation) {
      this.annotation = annotation;
   }

   public void setSslDetails(String remoteClient, String decryptUrl, String technique) {
      // With remoteClient "a", decryptUrl "b" and technique "t", this gives "a (b) [t]", or "a
      // (b)" without a technique; null arguments appear as "null".
      if (technique != null) {
         description = remoteClient + " (" + decryptUrl + ") [" + technique + "]";
      } else {
         description = remoteClient + " (" + decryptUrl + ")";
      }
   }

   public String getDescription() {
      return description;
   }

   public String getClientProcess() {
      return clientProcess;
   }

   public void setClientProcess(String clientProcess) {
      this.clientProcess = clientProcess;
   }

   /**
    * The address and port of the client end of this connection.
    */
   public RemoteLocation getRemoteLocation() {
      // Builds a new value on each call, using the textual IP address rather than a hostname.
      return new RemoteLocation(channel.getRemoteAddress().getHostAddress(), channel.getRemotePort());
   }

   public static final class RemoteLocation {
      private final String host;
      private final int port;

      RemoteLocation(String host, int port) {
         this.host = host;
         this.port = port;
      }

      public String getHost() {
         return host;
      }

      public int getPort() {
         return port;
      }
   }
}

/*
 * Runs a proxy on a given port that takes plain connections and gives each one a
 * TransparentConnection on the HTTP route. Each outbound socket it opens goes into a shared list.
 * isAllowed refuses an incoming connection whose remote address and port equal the local address
 * and port of one of those sockets, which means the proxy has connected to itself. Both methods
 * touch the list only while holding its lock.
 */
package com.xk72.proxy.transparent;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.DirectSocket;
import com.xk72.proxy.ProxyErrorReporter;
import com.xk72.proxy.server.SocketProxyServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransparentProxyServer extends SocketProxyServer {

  public static void main(String[] args) throws IOException {
    if (args.length != 1) {
      System.err.println("Usage: java TransparentProxyServer <port>");
      System.exit(1);
    }

    int port = Integer.parseInt(args[0]);
    new TransparentProxyServer().listen(port);

    System.out.println("Started transparent proxy on " + port);
  }


  /**
   * Every outbound socket opened by createConnection is added here and guarded by its own lock;
   * closed sockets are removed before the list is used.
   */
  private final List<Socket> sockets = new ArrayList<Socket>();

  /**
   * Callers must hold the lock on sockets, as both do; dropping closed sockets keeps the list from
   * holding every connection ever opened.
   */
  private void pruneClosedSockets() {
    for (Iterator<Socket> it = sockets.iterator(); it.hasNext();) {
      if (it.next().isClosed()) {
        it.remove();
      }
    }
  }

  public TransparentProxyServer() {
    setVerbose(true);
  }


  @Override
  protected ConnectionHandler createHandler() {
    return new TransparentConnection(this, Connection.Route.HTTP);
  }


  @Override
  protected boolean isAllowed(Socket socket) {
    synchronized (sockets) {
      pruneClosedSockets();
      for (Socket s : sockets) {
        // The incoming socket's remote end is compared with each outbound socket's local end, so a
        // match is a request the proxy sent to itself.
        if (socket.getPort() == s.getLocalPort() && socket.getInetAddress().equals(s.getLocalAddress())) {
          try {
            // The 403 page is written on a best-effort basis: an IOException is ignored and the
            // connection is refused anyway.
            ProxyErrorReporter.writeError(HttpURLConnection.HTTP_FORBIDDEN, null, new ReentrantSocketException(), socket.getOutputStream());
          } catch (IOException e) {
            // ignore
          }

          return false;
        }
      }
    }

    return super.isAllowed(socket);
  }

  @Override
  public DirectSocket createConnection(String method, InetAddress address, String proto, int port) throws IOException {
    DirectSocket s = super.createConnection(method, address, proto, port);

    synchronized (sockets) {
      pruneClosedSockets();
      // Pruning on every add keeps the list small when many connections are opened.
      sockets.add(s);
    }

    return s;
  }

}

package com.xk72.proxy.ssl;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * SSL Support class providing common SSL functionality available across
 * the SSL implementations.
 */
public class SslSupport {

  /**
   * 0 means not yet checked, 1 absent, 2 present. The field is not volatile, so two threads may
   * both run the check; both reach the same result.
   */
  private static int jsseAvailable = 0;
  
  private static final int HANDSHAKE_RECORD_TYPE = 22;
  private static final int HELLO_REQUEST_TYPE = 0;
  private static final int CLIENT_HELLO_TYPE = 1;
  
  /**
   * @return True if the JSSE is available, false otherwise.
   */
  public static boolean isAvailable() {
    if (jsseAvailable == 0) {
      try {
        Class.forName("javax.net.ssl.KeyManagerFactory");
        jsseAvailable = 2;
      } catch (ClassNotFoundException e) {
        jsseAvailable = 1;
      }
    }

    return jsseAvailable == 2;
  }
  
  /**
   * Sets the given timeout on the socket and then restores the previous one.
   * 
   * @return Always true.
   * @throws SocketException
   */
  public static boolean probeSocketTimeout(final Socket socket, final int timeout) throws SocketException {
    int st = socket.getSoTimeout();
    socket.setSoTimeout(timeout);
    boolean flag = true;
    socket.setSoTimeout(st);
    return flag;
  }
  
  /**
   * Check whether or not a stream looks like an SSL first packet
   * 
   * @param pin
   * @return True if the stream looks like SSL, false otherwise.
   * @throws IOException 
   */
  public static boolean looksLikeTls(final PushbackInputStream pin) throws IOException {
    // Peeks up to 10 bytes and pushes back whatever was read, so the stream needs at least that
    // much pushback room or unread throws.
    final byte[] b = new byte[10];
    int read = pin.read(b);
    
    if (read > 0) {
      pin.unread(b, 0, read); // restores pin to previous state
    }
    // Needs at least 6 bytes: byte 0 is record type 22 and byte 5 is the handshake type after the
    // 5-byte header. A short first read returns false even for TLS.
    if (read > 5) {
      return (b[0] == HANDSHAKE_RECORD_TYPE && b[5] == CLIENT_HELLO_TYPE);
    }
    
    return false;
  }
}

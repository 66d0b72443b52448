package com.xk72.proxy.ssl;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Reassembles handshake messages made of a 1-byte type, a 3-byte big-endian length and a body.
 * State persists across onBytes calls, so a header or body may be split at any byte.
 */
public abstract class SSLHandshakeParser implements HandshakeParserListener {
  private State state = State.READ_TYPE;
  private byte[] buffer;
  private byte messageType = -1;
  private int messageLength = -1;
  private int bytesBuffered = -1;
  private final long startTime = System.currentTimeMillis();
  private boolean timeReported = false;
  private long totalBytes = 0;

  @Override
  public void onBytes(byte[] buf) {
    int p = 0;
    while (p < buf.length) {
      switch (state) {
        case READ_TYPE:
          messageType = buf[p++];
          state = State.READ_LENGTH_HI;
          break;
        case READ_LENGTH_HI:
          // e.g. length bytes 00 01 2C give 300.
          messageLength = (buf[p++] & 0xff) << 16;
          state = State.READ_LENGTH_MID;
          break;
        case READ_LENGTH_MID:
          messageLength |= (buf[p++] & 0xff) << 8;
          state = State.READ_LENGTH_LOW;
          break;
        case READ_LENGTH_LOW:
          messageLength |= (buf[p++] & 0xff);

          state = State.READ_HELLO;
          // A zero length falls through with nothing to copy and dispatches an empty body at once,
          // even at the end of buf.
          buffer = new byte[messageLength];
          bytesBuffered = 0;
          // yeh, fallthrough
        case READ_HELLO:
          int toCopy = Math.min(buf.length - p, messageLength - bytesBuffered);
          System.arraycopy(buf, p, buffer, bytesBuffered, toCopy);
          p += toCopy;
          bytesBuffered += toCopy;

          if (bytesBuffered == messageLength) {
            handleMessage(messageType, buffer);
            state = State.READ_TYPE;
          }
          break;
        default:
          break;
      }
    }
  }

  protected void handleMessage(byte type, byte[] buffer) {
    // Only types 1, 2 and 11 are dispatched. Other message bodies are dropped.
    if (type == 1) {
      // client hello
      SSLClientHello clientHello = SSLSnooper.parseClientHello(buffer);
      onClientHello(clientHello);
    } else if (type == 2) {
      // server hello
      SSLServerHello serverHello = SSLSnooper.parseServerHello(buffer);
      onServerHello(serverHello);
    } else if (type == 11) {
      // certificate
      List<Certificate> certificates = SSLSnooper.parseCertificates(buffer);
      onCertificates(certificates);
    }
  }

  protected void onCertificates(List<Certificate> certificates) {
  }

  protected void onServerHello(SSLServerHello serverHello) {
  }

  protected void onClientHello(SSLClientHello clientHello) {
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  @Override
  public void onRecordLength(long recordLength) {
    // Accumulates across all records and reports the running total, not this record's length.
    totalBytes += recordLength;
    onMessageLength(totalBytes);
  }

  protected void onMessageLength(long totalBytes) {
  }

  @Override
  public void onHandshakeStart() {
    // Reported once, on the first handshake start, measured from construction.
    if (!timeReported) {
      onElapsedTime(System.currentTimeMillis() - startTime);
      timeReported = true;
    }
  }

  protected void onElapsedTime(long timeMillis) {
  }

  @Override
  public void onAlert(byte level, byte alert) {
  }

  @Override
  public void onHandshakeEnd() {
  }

  @Override
  public void onHandshakeType(int type) {
  }

  @Override
  public void onExtensionType(int extensionType) {
  }

  @Override
  public void onReset() {
  }

  private enum State {
    READ_TYPE, READ_LENGTH_HI, READ_LENGTH_MID, READ_LENGTH_LOW, READ_HELLO
  }
}

package com.xk72.proxy.ssl;

import com.xk72.proxy.io.HttpInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class providing some methods for snooping SSL streams.
 */
public class SSLSnooper {

  public static final int HANDSHAKE_CLIENT_HELLO = 0x01;
  public static final int HANDSHAKE_SERVER_HELLO = 0x02;
  public static final int HANDSHAKE_CERTIFICATE = 0x0B;

  /**
   * Reads bytes from an HttpInputStream, passing through the SSLRecordParser
   * until the listener reports that it has seen what it needs. The stream is
   * reset afterwards.
   * 
   * @param stream  Data stream of SSL data
   * @param listener Listener to notify of SSL parts
   * @throws IOException  If reading the stream fails
   */
  public static void snoop(final HttpInputStream stream, final HandshakeSeenListener listener) throws IOException {
    // Paired with reset in the finally block, which runs even when parsing throws.
    stream.startCapture();
    
    try {
      final SSLRecordParser parser = new SSLRecordParser(listener);
      final byte[] b = new byte[1024];
      
      // Stops when the listener has seen enough or at end of stream. A stream that ends first
      // leaves the listener unsatisfied without any error.
      while (!listener.isSeen()) {
        int read = stream.read(b);
        if (read < 0) {
          break;
        }
        parser.update(b, 0, read);
      }
    } finally {
      stream.reset();
    }
  }

  /**
   * Read the SSL client hello from the stream.
   * 
   * @param in
   *          The stream to read.
   * @return The parsed client hello.
   * @throws IOException
   *          If no client hello was found or reading the stream fails.
   */
  public static SSLClientHello readClientHello(final HttpInputStream in) throws IOException {
    final ClientHelloCapture capture = new ClientHelloCapture();
    // A null clientHello after snoop means the stream ended, or parsing stopped, before a hello
    // was captured.
    snoop(in, capture);
    if (capture.clientHello != null) {
      return capture.clientHello;
    }
    throw new IOException("No client hello");
  }

  /**
   * Parses a client hello message body, starting at the protocol version.
   */
  public static SSLClientHello parseClientHello(final byte[] bytes) {
    // Expects a complete body. A length field that runs past the array throws an index exception
    // instead of giving a partial result.
    int pos = 0;
    
    // read (SSL) ProtocolVersion
    ProtocolVersion version = ProtocolVersion.of(bytes[pos++] & 0xFF, bytes[pos++] & 0xFF);
    
    // read Random
    pos += 32;
    
    // Read variable length session id
    int sessionIdLength = bytes[pos++] & 0xFF;
    // The session id is 0 to 255 bytes; an empty one is passed on as null.
    byte[] sessionId = new byte[sessionIdLength];
    System.arraycopy(bytes, pos, sessionId, 0, sessionIdLength);
    pos += sessionIdLength;
    
    // Read cipher suites
    CipherSuite[] possibleCiphers = new CipherSuite[((((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF)) / 2)];
    // The two-byte length counts bytes, two per suite: 0x0020 (32) gives 16 suites.
    for (int i = 0; i < possibleCiphers.length; i++) {
      possibleCiphers[i] = CipherSuite.lookup(bytes[pos++] & 0xFF, bytes[pos++] & 0xFF);
    }
    
    // Read compression methods
    int compressionLength = bytes[pos++] & 0xFF;
    pos += compressionLength;
    
    List<String> alpn = null;
    String sni = null;
    List<SSLExtension> extensions = new ArrayList<>();
    
    // Read extensions
    if (pos != bytes.length) {
      // Extensions are optional, and a body ending right after the compression methods has none.
      // When present, their declared length must reach exactly the end of the array, otherwise
      // IllegalStateException.
      final int extensionLength = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
      final int extensionsEnd = pos + extensionLength;
      if (extensionsEnd != bytes.length) {
        throw new IllegalStateException();
      }
      
      while (pos < extensionsEnd) {
        int extType = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
        int extLen = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
        
        byte[] extBuffer = new byte[extLen];
        System.arraycopy(bytes, pos, extBuffer, 0, extLen);
        // Every extension is kept raw, ALPN and SNI included, before the typed parsing below.
        extensions.add(new SSLExtension(extType, extBuffer));
        
        // ALPN is parsed in place from bytes, and pos ends after the protocol list rather than at
        // pos plus extLen. It only lines up with the next extension when the list length is extLen
        // minus 2.
        if (extType == 16) {
          alpn = new ArrayList<>();
          // read alpn protocols
          int listLength = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
          final int endPos = pos + listLength;
          
          while (pos < endPos) {
            int len = bytes[pos++] & 0xFF;
            // Each name has a one-byte length prefix and is ASCII: 02 'h' '2' gives "h2".
            String protocol = new String(bytes, pos, len, StandardCharsets.US_ASCII);
            pos += len;
            alpn.add(protocol);
          }
        } else if (extType == 0) {
          // read sni
          if (extBuffer.length > 0) {
            // An empty SNI extension leaves sni null. Only name type 0 is taken, and if several
            // appear the last one wins.
            int nPos = 0;
            int listLength = ((extBuffer[nPos++] & 0xFF) << 8) + (extBuffer[nPos++] & 0xFF);
            final int endPos = nPos + listLength;
            
            while (nPos < endPos) {
              byte nameType = extBuffer[nPos++];
              int nameLen = ((extBuffer[nPos++] & 0xFF) << 8) + (extBuffer[nPos++] & 0xFF);
              if (nameType == 0x00) {
                sni = new String(extBuffer, nPos, nameLen, StandardCharsets.US_ASCII);
              }
              nPos += nameLen;
            }
          }
          
          pos += extLen;
        } else {
          pos += extLen;
        }
      }
    }
    
    return new SSLClientHello(version, (sessionId.length == 0) ? null : sessionId, possibleCiphers, alpn, extensions, sni);
  }

  /**
   * Same layout as the client hello up to the session id, then one chosen suite and a single
   * compression byte.
   */
  public static SSLServerHello parseServerHello(final byte[] bytes) {
    int pos = 0;

    // read (SSL) ProtocolVersion
    ProtocolVersion version = ProtocolVersion.of(bytes[pos++] & 0xFF, bytes[pos++] & 0xFF);

    // read Random
    pos += 32;

    // Read variable length session id
    int sessionIdLength = bytes[pos++] & 0xFF;
    byte[] sessionId = new byte[sessionIdLength];
    System.arraycopy(bytes, pos, sessionId, 0, sessionIdLength);
    pos += sessionIdLength;

    //Read chosen cipher suite
    final String cipherSuite = CipherSuite.lookup(bytes[pos++] & 0xFF, bytes[pos++] & 0xFF).getLegacyName();

    //Skip compression method
    pos++;
    
    final List<SSLExtension> extensions = new ArrayList<>();
    String alpnProtocol = null;
    
    // Read extensions
    if (pos != bytes.length) {
      final int extensionLength = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
      
      final int endPos = pos + extensionLength;
      
      if (endPos != bytes.length) {
        throw new IllegalStateException();
      }
      
      while (pos < endPos) {
        int extType = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
        int extLen = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
        
        byte[] extBuffer = new byte[extLen];
        System.arraycopy(bytes, pos, extBuffer, 0, extLen);
        extensions.add(new SSLExtension(extType, extBuffer));
        
        // As in the client hello, pos only lines up with the next extension when the ALPN list
        // fills the extension.
        if (extType == 16) {
          // read alpn protocols
          int listLength = ((bytes[pos++] & 0xFF) << 8) + (bytes[pos++] & 0xFF);
          int maxPos = pos + listLength;
          List<String> alpnProtocols = new ArrayList<>();
          while (pos < maxPos) {
            int len = bytes[pos++] & 0xFF;
            String protocol = new String(bytes, pos, len, StandardCharsets.US_ASCII);
            pos += len;
            alpnProtocols.add(protocol);
          }

          // Set only when exactly one protocol is listed; otherwise it stays null.
          if (alpnProtocols.size() == 1) {
            alpnProtocol = alpnProtocols.get(0);
          }
        } else {
          pos += extLen;
        }
      }
    }

    return new SSLServerHello(version, (sessionId.length == 0) ? null : sessionId, alpnProtocol, cipherSuite, extensions);
  }
  
  /**
   * Parse a buffer containing an unencrypted 0x0B handshake record (Certificate)
   */
  public static final List<Certificate> parseCertificates(final byte[] buffer) {
    final List<Certificate> certs = new ArrayList<Certificate>();
    try {
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      int pos = 0;
      // Lengths are 3-byte big-endian: 00 01 F4 is 500.
      int length = ((buffer[pos++] & 0xFF) << 16) + ((buffer[pos++] & 0xFF) << 8) + (buffer[pos++] & 0xFF);
      int endPos = pos + length;
      while (pos < endPos) {
        length = ((buffer[pos++] & 0xFF) << 16) + ((buffer[pos++] & 0xFF) << 8) + (buffer[pos++] & 0xFF);
        byte[] certData = new byte[length];
        System.arraycopy(buffer, pos, certData, 0, length);
        pos += length;
        certs.add(factory.generateCertificate(new ByteArrayInputStream(certData)));
      }
    } catch (Exception e) {
      // on a parsing error the certificates read so far are returned
    }
    // Errors are swallowed, so an empty list can mean either no certificates or a failure on the
    // first one.
    return certs;
  }
  
  /**
   * Read the current handshake record from the stream, assumes that the input stream needs to be read. Once the handshake
   * message type is read, and the header parsed, actual handshake message is returned.
   */
  private static byte[] readHandshakeMessage(final HttpInputStream in, final SSLRecordHeader header, final int handshakeMessageType) throws IOException {
    // header.remaining counts unread body bytes of the current record. Every read below decrements
    // it so the next header.read starts on a record boundary.
    header.read(in);
    
    if (header.contentType != 22) {
      // we've got a non-hello message, just read it all and throw as non hello
      byte[] b = new byte[header.length];
      in.readFully(b);
      throw new NotHelloRecordException(header.contentType, b);
    }

    int type = in.read();
    header.remaining--;
    
    if (type != handshakeMessageType) {
      // Skips the rest of the record (its length minus the type byte already read) so the stream
      // stays aligned before throwing.
      in.skip(header.length - 1);
      header.remaining = 0;
      throw new IllegalStateException("Stream did not contain correct hello message record - expected: " + handshakeMessageType + " actual: " + type);
    }
    
    int pos = 0;
    int length = ((in.read() & 0xFF) << 16) + ((in.read() & 0xFF) << 8) + (in.read() & 0xFF);
    header.remaining -= 3;
    
    byte[] buffer = new byte[length];
    
    int max;
    // A message longer than one record is put together across records: each pass takes what the
    // current record holds, then reads the next header.
    while (true) {
      max = buffer.length - pos;
      // Checked on every pass; a record of another type in the middle is skipped whole and does
      // not fill the buffer.
      if (header.contentType == 22) {
        int read = Math.min(header.remaining, max);
        in.readFully(buffer, pos, read);
        pos += read;
        header.remaining -= read;
      } else {
        in.skip(header.remaining);
        header.remaining = 0;
      }
      
      if (pos != buffer.length) {
        header.read(in);
      } else {
        break;
      }
    }
    
    return buffer;
  }
}

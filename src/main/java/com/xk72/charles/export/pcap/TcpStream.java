/*
 * Rebuilds one TCP connection's two byte streams from captured segments and replays them through
 * the HTTP proxy machinery, so each request and response becomes an entry in a Session.
 * importSession first unwraps sequence numbers and finds each direction's SYN and highest end,
 * then copies every payload into an array at its offset after the SYN. The client bytes feed the
 * relay as request input and the server bytes as the remote connection's input, with all output
 * discarded, and the bytes still unread in each input are mapped back to capture timestamps. All
 * packets must be added before importSession runs.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionBackedModel;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.PlainSocketConnection;
import com.xk72.proxy.server.SocketProxyServer;
import com.xk72.proxy.http.HttpConnectionFactory;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpProxyRelay;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.NullOutputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class TcpStream {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.TCPStream");
  private final EndpointPair endpoints;
  /**
   * Packets sent by the client side (the source of the key endpoints) and by the server side, each
   * kept in capture order.
   */
  private final List<TcpPacket> outPackets;
  private final List<TcpPacket> inPackets;

  public TcpStream(EndpointPair endpoints) {
    this.outPackets = new ArrayList<TcpPacket>();
    this.inPackets = new ArrayList<TcpPacket>();

    this.endpoints = endpoints;
  }

  /**
   * Returns the first packet, in capture order, whose payload ends beyond the given sequence
   * offset, using relativeSeq set by importSession. E.g. with packets at 101 (100 bytes) and 201
   * (50 bytes), offset 150 finds the first and offset 201 the second; returns null when no packet
   * reaches that far.
   */
  private static TcpPacket findPacketAt(List<TcpPacket> packets, long offset) {
    long cursor = offset;
    for (TcpPacket packet : packets) {
      if (packet.relativeSeq + packet.payload.length > cursor) {
        return packet;
      }
    }
    return null;
  }

  private static Date findTimestampAt(List<TcpPacket> packets, long offset) {
    TcpPacket packet = findPacketAt(packets, offset);
    if (packet != null) {
      return new Date(packet.timestampMillis);
    }
    return null;
  }

  /**
   * Returns false without touching the session when either direction lacks a SYN or a payload, or
   * when a span does not fit an int; otherwise returns true, even if parsing stopped on an
   * exception.
   */
  public boolean importSession(Session session) {

    boolean logging = logger.isLoggable(Level.FINE);

    boolean synOut = false;
    boolean synIn = false;

    Long outSynSeq = null;
    Long inSynSeq = null;

    Long outRelativeEnd = null;
    Long inRelativeEnd = null;

    SequenceUnwrapper outUnwrapper = new SequenceUnwrapper();
    for (TcpPacket packet : outPackets) {
      // Unwrapping is per direction because each side has its own sequence space; the value is
      // stored on the packet for findPacketAt.
      long unwrappedSeqNum = outUnwrapper.unwrap(packet.seqNumber);
      packet.relativeSeq = unwrappedSeqNum;
      if (packet.syn) {
        if (logging) {
          logger.fine("Out #" + packet.seqNumber + " SYN");
        }
        synOut = true;
        // If several SYNs appear, the last one in capture order sets the base.
        outSynSeq = unwrappedSeqNum;
      }

      if (packet.payload != null) {
        if (logging) {
          logger.fine("Out #" + packet.seqNumber + " payload " + packet.payload.length);
        }
        // Tracks the highest sequence number just past any payload, not the last packet's, since
        // segments can arrive out of order or be retransmitted.
        if (outRelativeEnd == null || unwrappedSeqNum + packet.payload.length > outRelativeEnd) {
          outRelativeEnd = unwrappedSeqNum + packet.payload.length;
        }
      }
    }

    SequenceUnwrapper inUnwrapper = new SequenceUnwrapper();
    for (TcpPacket packet : inPackets) {
      long unwrappedSeqNum = inUnwrapper.unwrap(packet.seqNumber);
      packet.relativeSeq = unwrappedSeqNum;
      if (packet.syn) {
        if (logging) {
          logger.fine("In #" + packet.seqNumber + " SYN");
        }
        synIn = true;
        inSynSeq = unwrappedSeqNum;
      }

      if (packet.payload != null) {
        if (logging) {
          logger.fine("In #" + packet.seqNumber + " payload " + packet.payload.length);
        }
        if (inRelativeEnd == null || unwrappedSeqNum + packet.payload.length > inRelativeEnd) {
          inRelativeEnd = unwrappedSeqNum + packet.payload.length;
        }
      }
    }

    if (!synOut || !synIn || outRelativeEnd == null || inRelativeEnd == null) {
      // Not useful
      return false;
    }

    if (logging) {
      logger.fine("Out range: #" + outSynSeq + " -> #" + outRelativeEnd);
      logger.fine("In range: #" + inSynSeq + " -> #" + inRelativeEnd);
    }

    // The SYN uses one sequence number, so the span is one more than the data length: a SYN at
    // 1000 with data at 1001 (300 bytes) and 1301 (200 bytes) gives end 1501, span 501, and a
    // 501-byte array of which 500 bytes are filled.
    long outSpan = outRelativeEnd - outSynSeq;
    long inSpan = inRelativeEnd - inSynSeq;
    if (outSpan < 0 || outSpan > Integer.MAX_VALUE || inSpan < 0 || inSpan > Integer.MAX_VALUE) {
      // Not useful
      return false;
    }

    int outLength = (int) outSpan;
    int inLength = (int) inSpan;
    if (logging) {
      logger.fine("Out length estimate: " + outLength);
      logger.fine("In length estimate: " + inLength);
    }

    byte[] outBytes = new byte[outLength];
    byte[] inBytes = new byte[inLength];

    int actualOutLength = 0;
    for (TcpPacket packet : outPackets) {
      byte[] payload = packet.payload;
      if (payload.length > 0) {
        // Data begins at SYN + 1, so the first data byte lands at index 0 and the SYN itself would
        // be -1; segments outside the array are skipped. Retransmitted segments rewrite the same
        // bytes, and gaps stay zero.
        long position = packet.relativeSeq - outSynSeq - 1;
        if (position < 0 || position + payload.length > outBytes.length) {
          continue;
        }
        int offset = (int) position;

        System.arraycopy(payload, 0, outBytes, offset, payload.length);

        // The true data extent, used below so that trailing bytes no segment filled are not fed to
        // the parser.
        actualOutLength = Math.max(actualOutLength, offset + payload.length);
      }
    }

    int actualInLength = 0;
    for (TcpPacket packet : inPackets) {
      byte[] payload = packet.payload;
      if (payload.length > 0) {
        long position = packet.relativeSeq - inSynSeq - 1;
        if (position < 0 || position + payload.length > inBytes.length) {
          continue;
        }
        int offset = (int) position;

        System.arraycopy(payload, 0, inBytes, offset, payload.length);

        actualInLength = Math.max(actualInLength, offset + payload.length);
      }
    }

    // Almost ready to go - an HTTP proxy server, some ordinary input streams (what they still hold gives the position, for
    // reference by time), and an artificial connection including an output stream that just gets thrown away
    SocketProxyServer proxyServer = new HttpConnectionFactory();
    proxyServer.addListener(new SessionBackedModel(session));

    final HttpInputStream requestInput = new HttpInputStream(new ByteArrayInputStream(outBytes, 0, actualOutLength));
    final HttpInputStream responseInput = new HttpInputStream(new ByteArrayInputStream(inBytes, 0, actualInLength));

    // Counts completed cycles; every cycle after the first is marked as kept alive.
    int remoteRequestCount = 0;

    while (true) {
      ProxyEvent event = new ProxyEvent(proxyServer);
      try {
        // Each HTTP request/response cycle corresponds to a session entry

        Date requestStartDate = findTimestampAt(outPackets, outSynSeq + 1 + actualOutLength - requestInput.available());
        // The start date just computed uses the next unread byte: bytes consumed equal
        // actualOutLength minus available(), and the first data byte sits at SYN + 1, so with
        // nothing read yet it points at the first data segment.
        event.setStartTime(requestStartDate);
        event.setRequestBeginTime(requestStartDate);

        event.setClientAddress(endpoints.srcAddress);
        event.setClientPort(endpoints.srcPort);

        boolean keptAlive = remoteRequestCount > 0;
        event.setKeptAlive(keptAlive);
        event.setClientKeptAlive(keptAlive);

        HttpFields requestHeaders = null;
        try {
          // An EOF while reading headers means the client bytes are used up, which is the normal
          // way out of the loop.
          requestHeaders = requestInput.readHeaders(true);
        } catch (EOFException ex) {
          // Input exhausted
          break;
        }

        // Started only once headers were read, so the final EOF pass never starts an event.
        proxyServer.eventStarted(event);

        event.setRequestHeader(requestHeaders);
        event.setMethod(requestHeaders.getRequestMethod());

        event.setProtocolVersion(requestHeaders.getRequestProtocolVersion());

        String requestString = requestHeaders.getRequestString();
        try {
          // A request string that parses as a URL supplies protocol, host, port, path and query;
          // otherwise the host comes from the Host header or, without one, from the captured
          // destination.
          URL url = UrlUtil.toURL(requestString);

          event.setProtocol(url.getProtocol());
          event.setHost(url.getHost());
          event.setPort(url.getPort());
          event.setPath(url.getPath());
          event.setQuery(url.getQuery());

        } catch (MalformedURLException ex) {
          event.setProtocol("http");
          event.setFile(requestString);
          String hostHeader = requestHeaders.getHost();
          if (hostHeader != null) {
            int colonIndex = hostHeader.lastIndexOf(':');
            // Splitting on the last colon only when it follows any closing bracket keeps IPv6
            // literals intact: "[::1]:8080" gives host "[::1]" and port 8080, "[::1]" stays whole
            // with port -1, and a non-numeric port such as "host:abc" falls back to the whole
            // header.
            if (colonIndex != -1 && colonIndex > hostHeader.lastIndexOf(']')) {
              event.setHost(hostHeader.substring(0, colonIndex));
              try {
                event.setPort(Integer.parseInt(hostHeader.substring(colonIndex + 1)));
              } catch (NumberFormatException nfe) {
                event.setHost(hostHeader);
                event.setPort(-1);
              }
            } else {
              event.setHost(hostHeader);
              event.setPort(-1);
            }
          } else {
            event.setHost(endpoints.dstAddress.getHostAddress());
            event.setPort(endpoints.dstPort);
          }
        }

        try {
          event.setDefaultPort(HttpUtils.getDefaultPort(event.getProtocol()));
        } catch (HttpUtils.UnsupportedProtocolException ex) {
          // Leave the default port unset
        }

        proxyServer.eventHostSet(event);

        proxyServer.eventRequestParsed(event);

        proxyServer.fireReceivedRequestHeader(event);

        event.setRemoteAddress(endpoints.dstAddress);

        event.setRemotePort(endpoints.dstPort);

        // The remote side reads the captured server bytes, and both relay outputs are written to
        // discarding streams; only the parsing and the listener events matter.
        PlainSocketConnection remoteConnection = new PlainSocketConnection(null, null, responseInput, new HttpOutputStream(new NullOutputStream()));
        HttpProxyRelay proxyRelay = new HttpProxyRelay(proxyServer,
                event,
                requestInput,
                new HttpOutputStream(new NullOutputStream()),
                remoteConnection,
                false,
                true);

        // The request-end time is taken after this call, so it reflects however much of the
        // request input has been consumed by then.
        proxyRelay.writeRequest(requestHeaders, false, false);

        // The first data byte follows the SYN; -1 to find the packet holding the last byte read
        Date requestEndDate = findTimestampAt(outPackets, outSynSeq + actualOutLength - requestInput.available());
        Date responseStartDate = findTimestampAt(inPackets, inSynSeq + 1 + actualInLength - responseInput.available());

        // The response-start time was taken before the headers are read, so it points at the first
        // unread server byte; the response-end time is taken after the relay and points at the
        // last byte consumed.
        HttpFields responseHeaders = proxyRelay.readResponseHeader(false);
        boolean success = proxyRelay.relayResponse(requestHeaders, responseHeaders, false, false, false);
        Date responseEndDate = findTimestampAt(inPackets, inSynSeq + actualInLength - responseInput.available());

        event.setStartTime(requestStartDate);
        event.setRequestBeginTime(requestStartDate);
        event.setRequestCompleteTime(requestEndDate);
        event.setResponseBeginTime(responseStartDate);
        event.setEndTime(responseEndDate);

        proxyServer.eventCompleted(event);

        // A false result from relayResponse loops to the next request on the same connection, and
        // true ends this stream.
        if (!success) {
          // Continue
          remoteRequestCount++;

        } else {
          break;
        }

      } catch (IOException ex) {
        // Any I/O or proxy failure is recorded on the current event and stops further parsing of
        // this stream; the method still returns true.
        logger.log(Level.WARNING, ex.toString(), ex);

        event.setException(ex);
        proxyServer.fireTransactionException(event);
        break;

      } catch (ProxyException ex) {
        logger.log(Level.WARNING, ex.toString(), ex);

        event.setException(ex);
        proxyServer.fireTransactionException(event);
        break;
      }
    }

    return true;
  }

  public void addOutPacket(TcpPacket packet) {
    this.outPackets.add(packet);
  }

  public void addInPacket(TcpPacket packet) {
    this.inPackets.add(packet);
  }

  public EndpointPair getEndpoints() {
    return endpoints;
  }
}

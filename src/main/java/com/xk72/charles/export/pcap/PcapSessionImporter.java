/*
 * Imports a pcap capture into a Session. Every TCP packet is read and grouped into a stream keyed
 * by the endpoints of the first packet seen for that connection. Each stream is then asked to
 * rebuild its HTTP exchanges into the given session, or into a new one.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.export.SessionImporter;
import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PcapSessionImporter implements SessionImporter {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.PcapSessionImporter");

  public static final String formatName = "pcap";

  @Override
  public Session importSession(File file, Session session) throws IOException {
    // All packets are read and grouped before any stream is analysed, because a stream needs both
    // of its directions complete.
    Map<EndpointPair, TcpStream> streamMap = readStreams(file);
    if (session == null) {
      session = new Session();
    }
    // HashMap iteration order is unspecified, so streams are imported in arbitrary order before
    // the sort.
    for (TcpStream stream : streamMap.values()) {
      logger.fine("Analysing stream: " + stream.getEndpoints());
      stream.importSession(session);
    }

    // Sort
    session.sortChildren(true);

    return session;
  }

  public static void main(String[] args) throws IOException {
    File file = new File("/Users/jdoe/Documents/workspace/charles/test/pcap/evidence03.pcap");
    new PcapSessionImporter().importSession(file, null);

    System.exit(0);
  }

  private static Map<EndpointPair, TcpStream> readStreams(File file) throws IOException {
    PcapFileReader reader = new PcapFileReader(file);
    Map<EndpointPair, TcpStream> streamMap = new HashMap<EndpointPair, TcpStream>();

    // Group the packets by their endpoints
    PcapPacket packet = reader.readNextPacket();
    while (packet != PcapPacket.endMarker) {

      if (packet != null) {
        if (packet instanceof TcpPacket) {
          TcpPacket tcpPacket = (TcpPacket) packet;

          EndpointPair endpoints = new EndpointPair(tcpPacket.getSourceAddress(), tcpPacket.getDestAddress(), tcpPacket.sourcePort, tcpPacket.destPort);
          boolean out = true;
          TcpStream stream = streamMap.get(endpoints);
          if (stream == null) {
            // Could be the remote response
            stream = streamMap.get(endpoints.reverse());
            out = false;
          }
          if (stream == null) {
            stream = new TcpStream(endpoints);
            streamMap.put(endpoints, stream);
            out = true;
          }

          if (out) {
            stream.addOutPacket(tcpPacket);
          } else {
            stream.addInPacket(tcpPacket);
          }

          if (logger.isLoggable(Level.FINER)) {
            logger.finer("GOT PACKET from " + tcpPacket.getSourceAddress() + " to " + tcpPacket.getDestAddress());
          }
        }

      }

      // An end of file part-way through a record also ends reading instead of failing the import.
      try {
        packet = reader.readNextPacket();

      } catch (EOFException ex) {
        packet = PcapPacket.endMarker;
      }
    }
    reader.close();

    return streamMap;
  }
}

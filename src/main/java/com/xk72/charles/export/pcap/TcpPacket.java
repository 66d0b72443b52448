/*
 * Mutable holder for one TCP segment's addresses, ports, flags, sequence numbers and payload as
 * parsed from the capture.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.net.UnknownHostException;

class TcpPacket extends PcapPacket {

  public long timestampMillis;
  public byte[] sourceAddressBytes;
  public byte[] destAddressBytes;
  public int sourcePort;
  public int destPort;
  public boolean syn;
  public boolean ack;
  public boolean fin;
  public boolean rst;
  public int seqNumber;
  public int ackNumber;

  /**
   * Not set by the reader; TcpStream fills it with the unwrapped sequence number before
   * reassembly.
   */
  public long relativeSeq;

  public byte[] payload;

  /**
   * InetAddress.getByAddress rejects only arrays that are not 4 or 16 bytes long, and that is
   * surfaced here as an unchecked exception.
   */
  public InetAddress getSourceAddress() {
    try {
      return InetAddress.getByAddress(sourceAddressBytes);
    } catch (UnknownHostException ex) {
      throw new IllegalStateException("TCPPacket sourceAddress invalid length");
    }
  }

  public InetAddress getDestAddress() {
    try {
      return InetAddress.getByAddress(destAddressBytes);
    } catch (UnknownHostException ex) {
      throw new IllegalStateException("TCPPacket destAddress invalid length");
    }
  }
}

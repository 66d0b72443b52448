/*
 * Common base for parsed records; the shared endMarker instance signals end of file and is matched
 * by identity.
 */
package com.xk72.charles.export.pcap;

class PcapPacket {
  public static final PcapPacket endMarker = new PcapPacket();
}

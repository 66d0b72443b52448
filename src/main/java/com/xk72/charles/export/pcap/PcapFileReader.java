/*
 * Reads a classic pcap capture record by record and turns Ethernet frames carrying IPv4 TCP
 * segments into TcpPacket objects. The constructor consumes the global header, deciding byte order
 * from the magic number and rejecting non-Ethernet link types. After that, readNextPacket is
 * called repeatedly, and each call that returns consumes exactly one record header plus its
 * captured bytes, so the file stream stays aligned. Callers get the shared end marker at a clean
 * end of file and null for any record that is skipped, and must call close when done.
 */
package com.xk72.charles.export.pcap;

import com.xk72.io.ForwardingInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class PcapFileReader {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.pcap.PcapFileReader");

  private final DataInputStream input;
  private final long fileLength;
  /**
   * Set only in the constructor, when the magic number is byte-reversed; every later header and
   * record field goes through readUint16 or readUint32, which consult it.
   */
  private boolean swapped;

  private final long magic;
  private final int versionMajor;
  private final int versionMinor;
  private final int thiszone;
  private final long sigfigs;
  private final long snaplen;
  private final long linkType;

  private static final int LINK_TYPE_ETHERNET = 1;
  private static final int LINK_TYPE_IEEE802_11 = 105;

  public PcapFileReader(File file) throws IOException {
    this.input = new DataInputStream(new FileInputStream(file));
    // File size is the upper bound on any one record's captured length, so a corrupt length field
    // cannot cause a huge allocation.
    this.fileLength = file.length();

    // DataInputStream reads big-endian, so a file written in that order yields 0xa1b2c3d4, one
    // written in the opposite order yields 0xd4c3b2a1, and any other value is rejected.
    magic = input.readInt();

    // Detect endianness
    if (magic != 0xa1b2c3d4) {
      if (magic != 0xd4c3b2a1) {
        throw new IOException("Not a valid pcap file");
      }
      swapped = true;
    }

    versionMajor = readUint16();
    versionMinor = readUint16();
    thiszone = readUint32();
    sigfigs = readUint32();
    snaplen = readUint32();
    linkType = readUint32();

    if (linkType != LINK_TYPE_ETHERNET) {
      throw new IOException("Only Ethernet pcap files are supported");
    }
  }

  /**
   * Reads one record: a 16-byte header (seconds, microseconds, captured length, original length)
   * followed by the captured bytes. An EOFException on the very first field means the file ended
   * between records and yields the end marker. An EOF anywhere later propagates to the caller.
   * Returns null for truncated, non-IPv4 or otherwise skipped frames.
   */
  public PcapPacket readNextPacket() throws IOException {
    long timestampSeconds;
    try {
      timestampSeconds = readUint32();
    } catch (EOFException ex) {
      return PcapPacket.endMarker;
    }

    long timestampMicroseconds = readUint32();
    // readUint32 returns an int, so a length with the top bit set comes back negative and is
    // rejected below.
    int includeLen = readUint32();
    int origLen = readUint32();

    if (includeLen < 0 || includeLen > fileLength) {
      throw new IOException("Invalid pcap packet length: " + includeLen);
    }

    // The captured bytes are read in full before any decision to skip the record, so the next call
    // starts on the next record header.
    byte[] data = new byte[includeLen];
    input.readFully(data);

    // A frame captured shorter than it was on the wire, e.g. 96 bytes kept of a 1514-byte frame,
    // is dropped instead of being parsed with bytes missing.
    if (includeLen < origLen) {
      // Truncated packet
      return null;
    }

    // Parsing works on an in-memory copy of just this record, so reading short of or past its end
    // cannot disturb the file stream's alignment.
    try (ForwardingInputStream packetInput = new ForwardingInputStream(new ByteArrayInputStream(data))) {
      if (linkType == LINK_TYPE_ETHERNET) {
        // 12 MAC bytes
        byte[] addrDestMac = new byte[6];
        byte[] addrSourceMac = new byte[6];

        packetInput.read(addrDestMac);
        packetInput.read(addrSourceMac);

        // EtherType 0x0800 is IPv4; anything else, including VLAN-tagged and IPv6 frames, falls
        // through to null.
        int etherType = packetInput.readUnsignedShort();

        if (etherType == 0x0800) {
          // IP
          return parseIpv4Packet(packetInput, timestampSeconds, timestampMicroseconds);

        } else {
          if (logger.isLoggable(Level.FINE)) {
            logger.fine("PCAP importer: Only IP packets supported: " + etherType);
          }
        }
      }
    }
    return null;
  }

  /**
   * Parses the IPv4 header from the reader positioned just after the Ethernet header and, for
   * unfragmented TCP, returns a TcpPacket with its payload; every other case returns null. Fields
   * are read strictly in header order because the reader is sequential, so fields that are never
   * used, such as the checksum, must still be read to advance it.
   */
  private PcapPacket parseIpv4Packet(ForwardingInputStream packetInput, long timestampSeconds, long timestampMicroseconds) throws IOException {
    /* Bit
     0          4          8                   16                 24             31
     +----------+----------+--------+---------------------------+---------------+
     |  Version |   IHL    |  DCP   |            Total Length   |              32|
     +----------+----------+--------+---------------------------+---------------+
     |          Identification    |  Flags          Fragment Offset              |
     +----------------------------+------------------------------+
     |  Time to Live              |  Protocol     |   Header Checksum            |
     +----------------------------+---------------+--------------+
     |                        Source IP Address                         |
     +---------------------------+---------------------------+
     |                       Destination IP Address                      |
     +---------------------------+---------------------------+
     |            Options                     |     Padding
     +--------------------------+--------+
     |                         Data ...                                   |
     +--------------------------------+--------------------------+
     */
    int version = packetInput.readBits(4);
    if (version != 4) {
      System.err.println("PCAP importer: Only IPv4 supported: " + version);
      return null;
    }

    // IHL counts 32-bit words, so the usual value 5 gives a 20-byte header; anything above 20
    // bytes is options, skipped after the fixed fields.
    int headerLen = (packetInput.readBits(4)) * 4;
    int dcp = packetInput.readUnsignedByte();
    int totalLength = packetInput.readUnsignedShort();
    int identification = packetInput.readUnsignedShort();

    //  Bit 0: Reserved; must be zero.
    //  Bit 1: Don't Fragment (DF)
    //  Bit 2: More Fragments (MF)
    packetInput.readBoolean();
    boolean dontFragment = packetInput.readBoolean();
    boolean moreFragments = packetInput.readBoolean();
    int fragmentOffset = packetInput.readBits(13);
    int timeToLive = packetInput.readUnsignedByte();
    int protocol = packetInput.readUnsignedByte();
    int headerChecksum = packetInput.readUnsignedShort();
    byte[] sourceIp = new byte[4];
    byte[] destIp = new byte[4];
    packetInput.read(sourceIp);
    packetInput.read(destIp);

    // Options/Padding
    packetInput.skipFully(headerLen - 20);

    // Fragment offset is in 8-byte units; a nonzero value means a later fragment with no TCP
    // header, rejected only after the whole IP header has been consumed.
    if (fragmentOffset != 0) {
      System.err.println("PCAP importer: Fragmented packet not supported");
      return null;
    }

    // Protocol 6 is TCP and 17 is UDP in IPv4 protocol numbering.
    if (protocol == 6) {
      // TCP:
      /*  0           4                 10              16                     24                    31
       +-----------+-----------+----------+---------------------+--------------------+
       |          Source Port             |        Destination Port                   |  32
       +-----------+----------+-------------------------------------------+
       |              Sequence Number                                                 |  64
       +-----------+----------+-------------------------------------------+
       |          Acknowledgment Number                                               |  96
       +-----------+----------+------------+-------------+-------------------+-------+
       | Data Offset | Reserved | Flags      |              Window                   | 128
       +---------------------------------------------+----------------------+-------+
       |          Checksum                            |            Urgent Pointer | 160
       +----------+------------------------------+----------------------+
       |          Options                 |   Padding
       +-----------+
       |          Data                                                            ...
       +-------------------------------+

       0          1          2          3
       0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |       Source Port             |       Destination Port        |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                        Sequence Number                        |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                    Acknowledgment Number                      |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |  Data |       |C|E|U|A|P|R|S|F|                               |
       | Offset| Rsrvd |W|C|R|C|S|S|Y|I|            Window             |
       |       |       |R|E|G|K|H|T|N|N|                               |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |           Checksum            |         Urgent Pointer        |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                    Options                    |    Padding    |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       |                             data                              |
       +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
       */
      int sourcePort = packetInput.readUnsignedShort();
      int destPort = packetInput.readUnsignedShort();
      int seqNum = packetInput.readInt();
      int ackNum = packetInput.readInt();

      // Data offset also counts 32-bit words: 5 means the bare 20-byte header, and 8 means 12
      // bytes of options.
      int tcpHeaderLen = (packetInput.readBits(4)) * 4;
      int rzvd = packetInput.readBits(4);
      // Flags
      boolean cwr = packetInput.readBoolean();
      boolean ence = packetInput.readBoolean();
      boolean urg = packetInput.readBoolean();
      boolean ack = packetInput.readBoolean();
      boolean psh = packetInput.readBoolean();
      boolean rst = packetInput.readBoolean();
      boolean syn = packetInput.readBoolean();
      boolean fin = packetInput.readBoolean();
      // end flags
      int window = packetInput.readUnsignedShort();
      int checksum = packetInput.readUnsignedShort();
      int urgentPtr = packetInput.readUnsignedShort();

      if (tcpHeaderLen < 20) {
        return null;
      }

      // IP total length covers the IP header, the TCP header and the data but not Ethernet
      // padding, so it gives the real payload size even for short padded frames; e.g. total 1500,
      // IP header 20 and TCP header 32 leave 1448 bytes.
      int payloadLength = totalLength - headerLen - tcpHeaderLen;
      if (payloadLength < 0) {
        return null;
      }

      // Sometimes options
      packetInput.skipFully(tcpHeaderLen - 20);

      byte[] payload = new byte[payloadLength];
      packetInput.read(payload);

      TcpPacket packet = new TcpPacket();
      // Combines whole seconds and microseconds into epoch milliseconds, e.g. 10 s and 2500 µs
      // give 10002 ms, dropping sub-millisecond precision.
      packet.timestampMillis = timestampSeconds * 1000 + timestampMicroseconds / 1000;
      // Window, checksum, urgent pointer and the CWR, ECE, URG and PSH flags are read only to
      // advance the reader and are not kept.
      packet.sourceAddressBytes = sourceIp;
      packet.destAddressBytes = destIp;
      packet.sourcePort = sourcePort;
      packet.destPort = destPort;
      packet.syn = syn;
      packet.ack = ack;
      packet.fin = fin;
      packet.rst = rst;
      packet.seqNumber = seqNum;
      packet.ackNumber = ackNum;
      packet.payload = payload;

      return packet;

    } else if (protocol == 17) {
      // UDP not supported
      return null;

    } else {
      // Unknown
      return null;
    }
  }

  public void close() throws IOException {
    input.close();
  }

  private int readUint16() throws IOException {
    if (swapped) {
      return swapInt16(input.readUnsignedShort());
    } else {
      return input.readUnsignedShort();
    }
  }

  /**
   * Reads four bytes big-endian and byte-reverses them for a swapped file; the result is a signed
   * int, so values of 2^31 and above come back negative.
   */
  private int readUint32() throws IOException {
    if (swapped) {
      return swapInt32(input.readInt());
    } else {
      return input.readInt();
    }
  }

  /**
   * Example: 0x01020304 becomes 0x04030201; the unsigned shift for the top byte keeps sign bits
   * from leaking into the low byte.
   */
  private static int swapInt32(int value) {
    // Reverse the order of the four bytes
    return (value >>> 24) | ((value >> 8) & 0xff00) | ((value << 8) & 0xff0000) | (value << 24);
  }

  /**
   * Swaps the two low bytes, e.g. 0x0102 becomes 0x0201.
   */
  private static int swapInt16(int value) {
    int result = (value >>> 8) & 0x00ff | ((value << 8) & 0xff00);
    if ((result & 0x8000) != 0) {
      result |= 0xffffffffffff0000l;
    }

    return result;
  }

  private static int swapUint16(int value) {
    return (value >>> 8) & 0x00ff | ((value << 8) & 0xff00);
  }
}

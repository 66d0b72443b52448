/*
 * Immutable key for one direction of a TCP conversation, made of source and destination address
 * and port. Equality and hashing cover all four fields, so it can key a HashMap, and reverse()
 * builds the key for traffic flowing the other way.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;

class EndpointPair {

  final InetAddress srcAddress;
  final InetAddress dstAddress;
  final int srcPort;
  final int dstPort;

  public EndpointPair(InetAddress srcAddress, InetAddress dstAddress, int srcPort, int dstPort) {
    this.srcAddress = srcAddress;
    this.dstAddress = dstAddress;
    this.srcPort = srcPort;
    this.dstPort = dstPort;
  }

  public EndpointPair reverse() {
    return new EndpointPair(dstAddress, srcAddress, dstPort, srcPort);
  }

  @Override
  public String toString() {
    return srcAddress + ":" + srcPort + " -> " + dstAddress + ":" + dstPort;
  }

  /**
   * Kept consistent with equals: both use the same four fields and let a null address match only
   * null.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((dstAddress == null) ? 0 : dstAddress.hashCode());
    result = prime * result + dstPort;
    result = prime * result + ((srcAddress == null) ? 0 : srcAddress.hashCode());
    result = prime * result + srcPort;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    EndpointPair other = (EndpointPair) obj;
    if (dstAddress == null) {
      if (other.dstAddress != null) {
        return false;
      }
    } else if (!dstAddress.equals(other.dstAddress)) {
      return false;
    }
    if (dstPort != other.dstPort) {
      return false;
    }
    if (srcAddress == null) {
      if (other.srcAddress != null) {
        return false;
      }
    } else if (!srcAddress.equals(other.srcAddress)) {
      return false;
    }
    if (srcPort != other.srcPort) {
      return false;
    }
    return true;
  }
}

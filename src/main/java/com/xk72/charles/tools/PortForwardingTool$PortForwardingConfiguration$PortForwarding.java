package com.xk72.charles.tools;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.MemberAnnotation;
import com.xk72.util.TypeAnnotation;
import com.xk72.util.Copyable;
import com.xk72.charles.lib.Switchable;

/**
 * XStream writes each entry under the element "forwardPort". Renaming the alias stops saved
 * configurations from loading.
 */
@XStreamAlias("forwardPort")
@MemberAnnotation
@TypeAnnotation
public class PortForwardingTool$PortForwardingConfiguration$PortForwarding implements Switchable, Copyable {
  public static final String TCP = "TCP";
  public static final String UDP = "UDP";
  
  /**
   * A null end port means a single port, not a range.
   */
  private Integer sourcePort, endPort;  // endPort is optional
  private Integer destPort;
  private String destHost;
  private String sourceAddress;
  
  /**
   * New entries default to TCP and enabled.
   */
  private String type = TCP;
  private boolean enabled = true;

  @Override
  public PortForwardingTool$PortForwardingConfiguration$PortForwarding clone() {
    try {
      return (PortForwardingTool$PortForwardingConfiguration$PortForwarding)super.clone();
    } catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  public String getDestHost() {
    return destHost;
  }

  public void setDestHost(String destHost) {
    this.destHost = destHost;
  }

  public Integer getDestPort() {
    return destPort;
  }

  public void setDestPort(Integer destPort) {
    this.destPort = destPort;
  }

  public Integer getSourcePort() {
    return sourcePort;
  }

  public void setSourcePort(Integer sourcePort) {
    this.sourcePort = sourcePort;
  }

  public Integer getEndPort() {
    return endPort;
  }

  public void setEndPort(Integer endPort) {
    this.endPort = endPort;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }
  
  @Override
  public String toString() {
    // Fields are joined as address:start[-end]:host:port, and nulls are left empty. For example,
    // with no address, start 8080, end 8090, host "h" and port 80, the result is
    // ":8080-8090:h:80".
    StringBuffer ret = new StringBuffer();

    if (sourceAddress != null) ret.append(sourceAddress);
    ret.append(':');
    if (sourcePort != null) ret.append(sourcePort);
    if (endPort != null) {
      ret.append('-');
      ret.append(endPort);
    }
    ret.append(':');
    if (destHost != null) ret.append(destHost);
    ret.append(':');
    if (destPort != null) ret.append(destPort);

    return ret.toString();
  }
}

/*
 * Represents an SSL/TLS version as a major and minor byte pair with a display name. Known pairs
 * resolve to shared constants, and other pairs get new instances named from their numbers.
 * Versions order by major, then by minor.
 */
package com.xk72.proxy.ssl;

/**
 * SSL/TLS Protocol Versions.
 */
public class ProtocolVersion implements Comparable {
  
  private static final ProtocolVersion[] KNOWN_VERSIONS = new ProtocolVersion[] {
    new ProtocolVersion(3, 0, "SSLv3"),
    new ProtocolVersion(3, 1, "TLSv1"),
    new ProtocolVersion(3, 2, "TLSv1.1"),
    new ProtocolVersion(3, 3, "TLSv1.2"),
    new ProtocolVersion(3, 4, "TLSv1.3")
  };
  
  /**
   * Returns the shared constant for a known pair and otherwise builds a new instance, so identity
   * comparison works only for known versions. For example, of(127, 18) is named "TLSv1.3 - draft
   * 18" and of(2, 0) is named "SSL v2.0".
   */
  public static ProtocolVersion of(final int major, final int minor) {
    for (ProtocolVersion p : KNOWN_VERSIONS) {
      if (p.major == major && p.minor == minor) {
        return p;
      }
    }
    if (major == 127) {
      return new ProtocolVersion(major, minor, "TLSv1.3 - draft "+minor);
    } else {
      return new ProtocolVersion(major, minor, "SSL v"+major + "." + minor);
    }
  }
  
  /**
   * Matches only the five known names, exactly and case-sensitively. It returns null for anything
   * else, including draft names.
   */
  public static ProtocolVersion byName(final String name) {
    for (ProtocolVersion p : KNOWN_VERSIONS) {
      if (p.name.equals(name)) {
        return p;
      }
    }
    return null;
  }
  
  private final int major;
  private final int minor;
  private final String name;

  private ProtocolVersion(final int major, final int minor, final String name) {
    super();
    this.major = major;
    this.minor = minor;
    this.name = name;
  }
  
  @Override
  public String toString() {
    return name;
  }
  
  public String getName() {
    return name;
  }
  
  public int compareVersion(final ProtocolVersion v) {
    if (this.major > v.major) {
      return 1;
    } else if (this.major < v.major) {
      return -1;
    } else if (this.minor > v.minor) {
      return 1;
    } else if (this.minor < v.minor) {
      return -1;
    }

    return 0;
  }

  public int compareTo(Object o) {
    // The cast throws ClassCastException for a non-ProtocolVersion argument.
    return compareVersion((ProtocolVersion) o);
  }
}

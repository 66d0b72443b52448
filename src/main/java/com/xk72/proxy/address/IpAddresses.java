package com.xk72.proxy.address;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddresses {

  private static final int ADDRESS_LENGTH = 16;


  /**
   * Creates an InetAddress from a byte array, using its textual address as the host name where supported.
   *
   * @param addr a byte array representing the IP address.
   * @return an InetAddress of the appropriate subtype.
   * @throws java.net.UnknownHostException if IP address is of illegal length
   */
  public static InetAddress fromBytes(byte[] addr) throws UnknownHostException {
    InetAddress addr6 = InetAddress.getByAddress(addr);

    try {
      addr6 = InetAddress.getByAddress(addr6.getHostAddress(), addr);
    } catch (NoSuchMethodError e) {}

    return addr6;
  }


  /**
   * Creates an InetAddress from a String, optionally of the form hostname/address.
   * The part after the slash (or the whole String) is looked up, and the part before the slash
   * (or the whole String) is reported as the host name where supported.
   *
   * @param ip a String containing the IP address.
   * @return an InetAddress of the appropriate subtype.
   * @throws UnknownHostException if the address can't be resolved.
   */
  public static InetAddress fromString(String ip) throws UnknownHostException {
    // split off an optional host name prefix
    int p = ip.indexOf('/');

    String hostname = p == -1 ? ip : ip.substring(0, p);

    InetAddress addr = InetAddress.getByName(p == -1 ? ip : ip.substring(p + 1));

    try {
      addr = InetAddress.getByAddress(hostname, addr.getAddress());
    } catch (NoSuchMethodError e) {
    }

    return addr;
  }


  /**
   * Returns true if the given String conforms to IpAddresses.parseIpv6 AND is in brackets.
   *
   * @param s a String to be checked.
   * @return true if and only if matching IPV6 standards for bracketed addresses.
   */
  public static boolean isBracketedIpv6(String s) {
    // Length above 2 rules out "[]"; the text inside the brackets must parse as a full 16-byte
    // address.
    return s.length() > 2 && s.charAt(0) == '[' && s.charAt(s.length() - 1) == ']'
            && IpAddresses.parseIpv6(s.substring(1, s.length() - 1)) != null;
  }


  /**
   * Parses a String representation of an IPv6 address.
   *
   * @param s a String representation of an IPv6 address
   *
   * @return a byte array of length 16, or null if the parse fails.
   */
  public static byte[] parseIpv6(String s) {
    // Returns null on any malformed input, including too many groups, a group over 0xFFFF, or a
    // second "::".
    if (s.length() < 2)
      return null;

    byte[] result = new byte[ADDRESS_LENGTH];
    char[] c = s.toCharArray();
    int l = c.length;

    int o = 0;
    int octetOffset = -1;
    int digit = 0;
    boolean hadDigits = false;

    // ignore a trailing %scope id
    int p = s.indexOf('%');
    // The scope id is cut off only by shortening the scan limit; the bytes are taken from the text
    // before '%'.
    if (p >= 0)
      l = p;

    int x = 0;
    // A leading ':' is only legal as part of "::", so ":1" is rejected here.
    if (c[x] == ':') {
      x++;
      if (c[x] != ':')
        return null;
    }


    while (x < l) {
      char ch = c[x++];

      if (ch == ':') {
        // A ':' with no digits before it marks "::". The next output offset is recorded as the
        // place where zero groups will be inserted.
        if (!hadDigits) {
          if (octetOffset != -1)
            return null; // second :: encountered
          octetOffset = o;
          continue;
        }

        if (x == l)
          return null; // a single : was encountered at end of string

        if (o + 2 > result.length)
          return null; // there were too many groups before

        // store the completed 16-bit group
        result[o++] = (byte)((digit >> 8) & 0xFF);
        result[o++] = (byte)(digit & 0xFF);

        hadDigits = false;
        digit = 0;
      }
      else {
        int n = Character.digit(ch, 16);
        if (n == -1)
          return null;

        digit = (digit << 4) | n;
        if (digit > 0xFFFF)
          return null;

        hadDigits = true;
      }
    }

    if (hadDigits) {
      if (o + 2 > result.length)
        return null;

      result[o++] = (byte)((digit >> 8) & 0xFF);
      result[o++] = (byte)(digit & 0xFF);
    }

    // expand "::" by moving the groups after it to the end
    if (octetOffset != -1) {
      // A "::" that stands for zero missing groups, as in a full 8-group address, is rejected.
      if (o == ADDRESS_LENGTH)
        return null;

      // Example: "1::2" gives o=4 and octetOffset=2, so the two bytes of group 2 move to indexes
      // 14 and 15 and their old slots are zeroed.
      int l2 = o - octetOffset;

      for (int i = 1; i <= l2; i++) {
        result[ADDRESS_LENGTH - i] = result[octetOffset + l2 - i];
        result[octetOffset + l2 - i] = 0;
      }

      o = ADDRESS_LENGTH;
    }

    // Without "::", exactly eight groups must have been read.
    return o == ADDRESS_LENGTH ? result : null;
  }

}

/*
 * Opens a TCP connection through a SOCKS version 5 proxy and asks it to CONNECT to a target.
 * connect sends the greeting, performs a username/password subnegotiation if the proxy picks it,
 * sends the connect request, and reads the whole reply including the bound address, so the
 * returned socket's stream starts at the first tunneled byte. If any step throws, the socket is
 * closed before the exception propagates. openSocket makes the first connection and can be
 * overridden.
 */
package com.xk72.proxy.socks;

import com.xk72.proxy.DirectSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class SocksProxyClient
{
  public static final int SOCKS_VERSION = 5;
  public static final int AUTH_NONE = 0;
  public static final int AUTH_PASSWORD = 2;
  public static final int CONNECT_COMMAND = 1;
  public static final int REPLY_SUCCEEDED = 0;
  /**
   * The proxy address and port are set through the constructor or setters, and connect reads them.
   */
  private InetAddress proxyAddress;
  private int proxyPort;
  /**
   * Authentication is offered only when both username and password are non-null.
   */
  private String username;
  private String password;

  public SocksProxyClient()
  {
  }

  public SocksProxyClient(InetAddress proxyAddress, int proxyPort)
  {
    this.proxyAddress = proxyAddress;
    this.proxyPort = proxyPort;
  }

  public DirectSocket connect(String proxyHost, InetAddress targetAddress, String targetHostname, int targetPort) throws IOException
  {
    // In this class proxyHost and targetHostname reach only openSocket, which ignores them.
    DirectSocket sock = openSocket(proxyHost, this.proxyAddress, targetHostname, this.proxyPort);
    // Set only just before returning, so the finally block closes the socket on every exception,
    // including IllegalArgumentException, but not on success.
    boolean connected = false;
    try
    {
    DataInputStream dataIn = new DataInputStream(sock.getInputStream());
    DataOutputStream dataOut = new DataOutputStream(sock.getOutputStream());
    // greeting: offer no authentication, or username/password when credentials are set
    dataOut.writeByte(5);
    int authMethod;
    // The greeting is the version, the number of methods, then the methods: only 0 (none) without
    // credentials, or 0 and 2 (username/password) with them, letting the proxy choose.
    if ((this.username == null) || (this.password == null))
    {
      dataOut.writeByte(1);
      dataOut.writeByte(0);
    }
    else
    {
      dataOut.writeByte(2);
      dataOut.writeByte(0);
      dataOut.writeByte(2);
    }
    dataOut.flush();
    int version = dataIn.readUnsignedByte();
    if (version != 5)
      throw new IOException("External SOCKS proxy version is incompatible: " + version);
    // Any method other than 0 or 2, such as 255 when the proxy accepts none offered, ends the
    // handshake.
    authMethod = dataIn.readUnsignedByte();
    if ((authMethod != 0) && (authMethod != 2))
      throw new IOException("Authentication required for external SOCKS proxy: " + authMethod);

    if (authMethod == 2)
    {
      // The subnegotiation is version 1, then a length byte and the username, then a length byte
      // and the password. writeByte keeps only the low 8 bits of each length, and writeBytes sends
      // the low byte of each char.
      dataOut.writeByte(1);
      dataOut.writeByte(this.username.length());
      dataOut.writeBytes(this.username);
      dataOut.writeByte(this.password.length());
      dataOut.writeBytes(this.password);
      dataOut.flush();
      // The subnegotiation version byte is read and ignored; only a status of 0 counts as success.
      dataIn.readUnsignedByte();
      int authStatus = dataIn.readUnsignedByte();
      if (authStatus != 0)
        throw new IOException("Authentication failed for external SOCKS proxy");
    }

    // connect request: version, CONNECT, reserved
    dataOut.writeByte(5);

    dataOut.writeByte(1);

    dataOut.writeByte(0);

    // A numeric address takes precedence over a hostname: type 1 is followed by 4 IPv4 bytes, type
    // 4 by 16 IPv6 bytes, and type 3 by a length byte and the hostname.
    if (targetAddress != null)
      if ((targetAddress instanceof Inet4Address))
      {
        dataOut.writeByte(1);
        dataOut.write(targetAddress.getAddress());
      }
      else if ((targetAddress instanceof Inet6Address))
      {
        dataOut.writeByte(4);
        dataOut.write(targetAddress.getAddress());
      }
      else
      {
        throw new IllegalArgumentException("Invalid host address class provided to SOCKSProxyClient: " + targetAddress.getClass().getName());
      }
    else if (targetHostname != null)
    {
      dataOut.writeByte(3);
      dataOut.writeByte(targetHostname.length());
      dataOut.writeBytes(targetHostname);
    }
    else
    {
      throw new IllegalArgumentException("Neither host address or name were provided to SOCKSProxyClient");
    }
    // writeShort sends the port as two big-endian bytes, so 443 goes out as 0x01 0xBB.
    dataOut.writeShort(targetPort);

    dataOut.flush();

    // The reply's version byte is read and ignored; a status of 0 means success.
    dataIn.readUnsignedByte();
    int status = dataIn.readUnsignedByte();
    if (status != 0)
    {
      // Statuses 1 to 9 get their own messages, and any other non-zero status falls through to the
      // generic message below.
      switch (status)
      {
      case 1:
        throw new IOException("External SOCKS proxy reports: general SOCKS server failure");
      case 2:
        throw new IOException("External SOCKS proxy reports: connection not allowed by ruleset");
      case 3:
        throw new IOException("External SOCKS proxy reports: Network unreachable");
      case 4:
        throw new IOException("External SOCKS proxy reports: Host unreachable");
      case 5:
        throw new IOException("External SOCKS proxy reports: Connection refused");
      case 6:
        throw new IOException("External SOCKS proxy reports: TTL expired");
      case 7:
        throw new IOException("External SOCKS proxy reports: Command not supported");
      case 8:
        throw new IOException("External SOCKS proxy reports: Address type not supported");
      case 9:
        throw new IOException("External SOCKS proxy reports: unknown error: " + status);
      }
      throw new IOException("External SOCKS proxy rejected connection with status: " + status);
    }
    // skip the bound address of the reply
    dataIn.readUnsignedByte();
    int addressType = dataIn.readUnsignedByte();
    switch (addressType)
    {
    case 1:
      dataIn.readUnsignedByte();
      dataIn.readUnsignedByte();
      dataIn.readUnsignedByte();
      dataIn.readUnsignedByte();
      break;
    case 3:
      int length = dataIn.readUnsignedByte();
      for (int i = 0; i < length; i++)
        dataIn.readUnsignedByte();
      break;
    case 4:
      for (int i = 0; i < 16; i++)
        dataIn.readUnsignedByte();
      break;
    default:
      throw new IOException("Unsupported address type in connect reply: " + addressType);
    }
    // Bound port, read and discarded.
    dataIn.readUnsignedShort();

    connected = true;
    return sock;
    }
    finally
    {
      if (!connected)
        sock.close();
    }
  }

  /**
   * By default connects straight to ipAddr and port, ignoring proxyHost and hostName.
   */
  protected DirectSocket openSocket(String proxyHost, InetAddress ipAddr, String hostName, int port) throws IOException
  {
    return new DirectSocket(ipAddr, port);
  }

  public String getPassword()
  {
    return this.password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getUsername()
  {
    return this.username;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public InetAddress getProxyAddress()
  {
    return this.proxyAddress;
  }

  public void setProxyAddress(InetAddress proxyAddress)
  {
    this.proxyAddress = proxyAddress;
  }

  public int getProxyPort()
  {
    return this.proxyPort;
  }

  public void setProxyPort(int proxyPort)
  {
    this.proxyPort = proxyPort;
  }
}

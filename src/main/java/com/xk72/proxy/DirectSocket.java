package com.xk72.proxy;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class DirectSocket extends ReusableSocket
{
    /**
     * 300000 ms is five minutes per connect attempt. With the no-route retries, one constructor
     * call can wait several times that.
     */
    private static final int CONNECT_TIMEOUT = 300000; // ms

    /**
     * Shared by every instance: the local IPv6 address whose retry last succeeded, tried first
     * next time. It is volatile so other threads see the latest value.
     */
    private static volatile InetAddress boundAddress = null;

    /**
     * Constructor that returns a socket connected to the specified IP address and port number.
     * If an error occurs during connection, and it is a candidate for retry with another route,
     * will attempt at least 1 additional connect attempt.
     */
    public DirectSocket(InetAddress host, int port) throws IOException
    {
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);
        try
        {
            connectWithTimeout(socketAddress);
        }
        catch (ConnectException e)
        {
            // retry from a specific local address if there is no route, if possible
            if ("No route to host".equals(e.getMessage()) && isUsableAddress(socketAddress.getAddress()) && isSupported())
            {
                InetAddress localAddress = boundAddress;
                if (localAddress != null) // try existing bound address first, if available
                {
                    try
                    {
                        // resetSocket closes the socket and clears its state so it can be bound
                        // and connected again.
                        resetSocket();
                        // Port 0 lets the system pick any free local port.
                        bind(new InetSocketAddress(localAddress, 0));
                        connectWithTimeout(socketAddress);
                        return;
                    }
                    catch (IOException ignored)
                    {
                    }
                }
                // Usable local addresses are tried in interface order. The first that connects is
                // remembered and ends the constructor.
                for (InetAddress localAddressFound : getLocalAddresses())
                {
                    try
                    {
                        resetSocket();
                        bind(new InetSocketAddress(localAddressFound, 0));
                        connectWithTimeout(socketAddress);
                        // Only set after a successful connect, so a failed address never replaces
                        // the remembered one.
                        boundAddress = localAddressFound;
                        return;
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            // If every retry fails, the original ConnectException is thrown, not the later errors.
            throw e;
        }
    }

    /**
     * Returns the usable addresses of all local network interfaces.
     */
    private List<InetAddress> getLocalAddresses() throws SocketException
    {
        LinkedList<InetAddress> addresses = new LinkedList<InetAddress>();

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements())
        {
            NetworkInterface networkInterface = interfaces.nextElement();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements())
            {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (isUsableAddress(inetAddress))
                {
                    addresses.add(inetAddress);
                }
            }
        }

        return addresses;
    }

    /**
     * Returns whether the address is an IPv6 address that is not a wildcard, link-local,
     * loopback or multicast address. IPv6 is determined by the length of the address.
     */
    private static boolean isUsableAddress(InetAddress inetAddress)
    {
        // getAddress() returns 16 bytes for IPv6 and 4 for IPv4, so any IPv4 address is rejected.
        return !inetAddress.isAnyLocalAddress() &&
                !inetAddress.isLinkLocalAddress() &&
                !inetAddress.isLoopbackAddress() &&
                !inetAddress.isMulticastAddress() &&
                inetAddress.getAddress().length == 16; // IPv6 only
    }

    /**
     * Constructor that returns a socket connected to the specified hostname and
     * port number.
     *
     * @throws java.io.IOException if an error occurs
     */
    public DirectSocket(String host, int port) throws
            IOException
    {
        // InetSocketAddress resolves the name here. An unresolved host makes connect throw
        // UnknownHostException, and this path has no retry.
        connectWithTimeout(new InetSocketAddress(host, port));
    }

    private void connectWithTimeout(InetSocketAddress socketAddress)
            throws IOException
    {
        super.connect(socketAddress, CONNECT_TIMEOUT);
        // Disables Nagle's algorithm so small writes go out at once. It is reached only after
        // connect succeeds.
        setTcpNoDelay(true);
    }

}

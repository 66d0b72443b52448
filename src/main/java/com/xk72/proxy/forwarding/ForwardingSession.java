/*
 * Holds one client's UDP forwarding state: its address, the target address and a private channel
 * to the target. The server's selector thread calls relayToTarget with a buffer already filled by
 * a client datagram. It calls relayToClient when this channel has a reply. Both either send
 * directly or hand a copy to the server's pool while throttling is on, and both stamp the time
 * used for idle expiry.
 */
package com.xk72.proxy.forwarding;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class ForwardingSession {

    private final DatagramChannel channel;
    private final SocketAddress clientAddress;
    private final SocketAddress targetAddress;

    private long lastActivity;

    final DatagramForwardingProxyServer server;

    public ForwardingSession(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress clientAddress, SocketAddress targetAddress) {
        this.server = server;
        this.channel = channel;
        this.clientAddress = clientAddress;
        this.targetAddress = targetAddress;
    }

    /**
     * Reads the reply into the shared buffer itself, then flips it so only the received bytes are
     * sent.
     */
    public void relayToClient(ByteBuffer buffer) throws IOException {
        buffer.clear();
        channel.receive(buffer);

        buffer.flip();

        if (server.throttled) {
            server.dispatch(new PacketSendTask(server, server.channel, clientAddress, buffer, false));
        } else {
            server.channel.send(buffer, clientAddress);
        }

        this.lastActivity = System.currentTimeMillis();
    }

    public void relayToTarget(ByteBuffer buffer) throws IOException {
        buffer.flip();

        if (server.throttled) {
            server.dispatch(new PacketSendTask(server, channel, targetAddress, buffer, true));
        } else {
            channel.send(buffer, targetAddress);
        }

        this.lastActivity = System.currentTimeMillis();
    }

    public void close() throws IOException {
        channel.close();
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public SocketAddress getClientAddress() {
        return clientAddress;
    }

}

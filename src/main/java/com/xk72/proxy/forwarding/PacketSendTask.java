/*
 * Sends one datagram to a fixed address, waiting on throttles first when throttling is on. The
 * constructor copies the flipped buffer's bytes, because the server reuses that buffer for the
 * next receive before a queued task runs. When throttled, send pauses on the delay throttle, then
 * acquires and paces the byte count on the throttle for its direction.
 */
package com.xk72.proxy.forwarding;

import com.xk72.throttle.Throttle;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Level;

public class PacketSendTask implements Runnable {

    private final DatagramChannel channel;

    private final SocketAddress address;

    private final byte[] data;

    private final boolean outbound;

    final DatagramForwardingProxyServer server;

    public PacketSendTask(DatagramForwardingProxyServer server, DatagramChannel channel, SocketAddress address, ByteBuffer srcData, boolean outbound) {
        this.server = server;
        this.channel = channel;
        this.address = address;
        this.data = new byte[srcData.limit()];
        srcData.get(data);
        this.outbound = outbound;
    }

    public void send() throws IOException {
        // Throttling is checked again at send time, so a task queued before throttling was
        // switched off goes out without waiting.
        if (this.server.throttled) {
            this.server.throttle.pause();

            Throttle limiter = (this.outbound) ? this.server.outboundThrottle : this.server.inboundThrottle;

            limiter.acquire(this.data.length);
            limiter.pace(this.data.length, System.currentTimeMillis());
        }

        this.channel.send(ByteBuffer.wrap(this.data), this.address);
    }

    @Override
    public void run() {
        try {
            this.send();
        } catch (IOException e) {
            DatagramForwardingProxyServer.logger.log(Level.WARNING, e.toString(), e);
        }
    }

}

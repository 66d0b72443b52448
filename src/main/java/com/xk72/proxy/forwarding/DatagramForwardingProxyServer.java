/*
 * Relays UDP datagrams between clients and one configured target host and port, keeping one
 * session per client address. A single selector thread runs the loop. A datagram on the listening
 * channel is matched to an existing session or creates one, and that session's own channel carries
 * it to the target. A reply on a session channel goes back to its client through the listening
 * channel. While throttling is on, each send is handed to a thread pool as a task holding a copy
 * of the bytes, and idle sessions are closed by a periodic sweep.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.routing.ThrottleControl;
import com.xk72.proxy.routing.TrafficThrottle;
import com.xk72.proxy.server.AbstractProxyDispatcher;
import com.xk72.throttle.BandwidthThrottle;
import com.xk72.throttle.Throttle;
import com.xk72.throttle.ThrottleSettings2;
import com.xk72.throttle.strategy.DelayThrottle;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatagramForwardingProxyServer extends AbstractProxyDispatcher implements ThrottleControl, Runnable {

    static final Logger logger = Logger.getLogger("com.xk72.proxy.forwarding.DatagramForwardingProxyServer");

    /**
     * 64 KiB holds any UDP payload; this one buffer is reused by the selector thread for every
     * receive in both directions.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * 15 minutes (900000 ms): a session whose last relay is older than this is closed at the next
     * sweep.
     */
    private static final int IDLE_TIMEOUT = 15 * 60000;
    /**
     * 7.5 minutes (450000 ms) between idle-session sweeps.
     */
    private static final int CLEANUP_INTERVAL = 7 * 60000 + 30 * 1000;
    /**
     * Half the cleanup interval, 225000 ms, so even with no traffic a due sweep runs at most about
     * 225000 ms late.
     */
    private static final int SELECT_TIMEOUT = CLEANUP_INTERVAL / 2;

    private String targetHost;
    private int targetPort;

    /**
     * Listening channel, registered without an attachment, which is how run tells client datagrams
     * from target replies; sessions also send replies to clients through it.
     */
    DatagramChannel channel;
    private ByteBuffer buffer;
    private Thread thread;
    /**
     * Read by sessions and send tasks on every packet to choose between direct and pooled sending.
     */
    boolean throttled;
    /**
     * Both collections are touched only on the selector thread; run and expireIdleSessions keep
     * the list (used for index-based expiry) and the address map (used for per-datagram lookup) in
     * step.
     */
    private final List<ForwardingSession> sessions = new ArrayList<>();
    private final Map<SocketAddress, ForwardingSession> sessionsByAddress = new HashMap<>();
    private Selector selector;

    /**
     * The delay throttle is paused on before every throttled send; inboundThrottle meters traffic
     * to clients and outboundThrottle meters traffic to the target.
     */
    final BandwidthThrottle throttle;
    final Throttle inboundThrottle;
    final Throttle outboundThrottle;

    public DatagramForwardingProxyServer() {
        throttle = new DelayThrottle();
        inboundThrottle = new TrafficThrottle();
        outboundThrottle = new TrafficThrottle();
    }

    @Override
    public boolean isBound() {
        return (this.channel != null) && this.channel.socket().isBound();
    }

    @Override
    public void listen(int port) throws IOException {
        setBindAddress(new InetSocketAddress(port));
    }

    /**
     * Binds only once: it opens a non-blocking channel and a selector, registers for reads and
     * starts the selector thread. That thread is non-daemon, so a bound server keeps the JVM
     * running.
     */
    public void setBindAddress(SocketAddress address) throws IOException {
        if (!isBound()) {
            this.channel = DatagramChannel.open();
            this.channel.configureBlocking(false);
            this.channel.socket().bind(address);
            this.selector = Selector.open();
            this.channel.register(selector, SelectionKey.OP_READ);
            this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
            this.thread = new Thread(this, "Datagram Proxy Thread");
            this.thread.setPriority(Thread.NORM_PRIORITY);
            this.thread.setDaemon(false);
            this.thread.start();
        } else {
            throw new BindException("DatagramForwardingProxyServer is already bound and cannot rebind");
        }
    }

    @Override
    public void shutdown() {
        // New tasks are refused from here on, while sends already queued still run.
        executor.shutdown();

        if (thread != null) {
            // Clearing thread ends run's loop at its next check and makes isRunning false; the
            // interrupt wakes a blocked select so the check comes promptly.
            thread.interrupt();
            thread = null;
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString(), e);
            }
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString(), e);
            }
        }

        inboundThrottle.stop();
        outboundThrottle.stop();
    }

    /**
     * Starts one server per argument. A malformed argument throws before later servers start,
     * while earlier ones keep running on their non-daemon threads after main returns.
     */
    public static void main(String[] args) throws IOException {
        for (String arg : args) {
            // each argument is localPort:targetHost:targetPort
            StringTokenizer t = new StringTokenizer(arg, ":");
            if (t.countTokens() != 3) {
                throw new IllegalArgumentException(arg);
            }
            int localPort = Integer.parseInt(t.nextToken());
            String targetHost = t.nextToken();
            int targetPort = Integer.parseInt(t.nextToken());

            DatagramForwardingProxyServer server = new DatagramForwardingProxyServer();

            server.setTargetHost(targetHost);
            server.setTargetPort(targetPort);

            server.listen(localPort);

            System.out.println("Started UDP forwarding " + localPort + " to " + targetHost + ":" + targetPort);
        }
    }

    @Override
    public void run() {
        long nextCleanup = System.currentTimeMillis() + CLEANUP_INTERVAL;
        while (thread != null) {
            try {
                // The bounded wait lets the sweep check below run even when no datagrams arrive.
                if (selector.select(SELECT_TIMEOUT) > 0) {
                    for (Iterator<SelectionKey> i = selector.selectedKeys().iterator(); i.hasNext(); ) {
                        SelectionKey key = i.next();
                        // The key must be removed from the selected set, or it would stay selected
                        // and be handled again on the next pass.
                        i.remove();

                        ForwardingSession session = (ForwardingSession) key.attachment();
                        if (session != null) {
                            // we've received a message from the target side
                            session.relayToClient(buffer);
                        } else {
                            // we've received a message from a client side - might be an existing session or might be new
                            buffer.clear();
                            // The datagram lands between position 0 and the buffer's position;
                            // relayToTarget flips the buffer before sending.
                            SocketAddress clientAddress = channel.receive(buffer);

                            if (sessionsByAddress.containsKey(clientAddress)) {
                                session = sessionsByAddress.get(clientAddress);
                            } else {
                                if (logger.isLoggable(Level.FINER)) {
                                    logger.finer("New connection from " + clientAddress + " to " + targetHost + ":" + targetPort);
                                }

                                // Each client gets its own outbound channel, so the target sees a
                                // distinct source port per client and its replies arrive on that
                                // session's channel.
                                DatagramChannel channel2 = DatagramChannel.open();
                                channel2.configureBlocking(false);

                                // Built from the current host and port for each new session, so
                                // later changes affect only sessions created afterwards.
                                SocketAddress targetAddress = new InetSocketAddress(targetHost, targetPort);

                                session = new ForwardingSession(this, channel2, clientAddress, targetAddress);

                                sessionsByAddress.put(clientAddress, session);
                                sessions.add(session);

                                // The session attachment routes this channel's replies to
                                // relayToClient.
                                channel2.register(selector, SelectionKey.OP_READ, session);
                            }

                            session.relayToTarget(buffer);
                        }
                    }
                }

                // Sweeps run only while sessions exist; if the deadline passed while the list was
                // empty, the sweep runs on the first pass after a session is added.
                if (!sessions.isEmpty()) {
                    if (System.currentTimeMillis() >= nextCleanup) {
                        expireIdleSessions();
                        nextCleanup = System.currentTimeMillis() + CLEANUP_INTERVAL;
                    }
                }
            } catch (IOException e) {
                // After shutdown has cleared thread, errors from the closed selector or channel
                // are not logged; any IOException ends the loop.
                if (thread != null) {
                    logger.log(Level.WARNING, e.toString(), e);
                }
                break;
            }
        }
    }

    /**
     * Closes and forgets every session idle longer than IDLE_TIMEOUT. At time 1000000, idleLimit
     * is 100000, so a session last active at 99999 is closed and one at 100000 is kept.
     */
    private void expireIdleSessions() throws IOException {
        long idleLimit = System.currentTimeMillis() - IDLE_TIMEOUT;
        for (int i = 0; i < sessions.size(); i++) {
            ForwardingSession session = sessions.get(i);
            if (session.getLastActivity() < idleLimit) {
                session.close();
                // Stepping i back keeps the loop on the element that slid into this index: with
                // [A, B, C] and A removed at 0, the next pass checks B at 0.
                sessions.remove(i--);
                sessionsByAddress.remove(session.getClientAddress());
            }
        }
    }

    /**
     * With an unbounded queue this never blocks the selector thread, and at most 100 sends run at
     * once.
     */
    public void dispatch(PacketSendTask task) {
        executor.execute(task);
    }

    @Override
    public boolean isRunning() {
        return this.thread != null;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    @Override
    public void setThrottling(boolean throttle) {
        this.throttled = throttle;
        this.throttle.setEnabled(throttle);
        this.inboundThrottle.setEnabled(throttle);
        this.outboundThrottle.setEnabled(throttle);
    }

    @Override
    public boolean isThrottling() {
        return this.throttled;
    }

    @Override
    public void setThrottleSettings(ThrottleSettings2 settings) {
        this.throttle.setSettings(settings.getConnectionSettings());
        this.inboundThrottle.setSettings(settings.getDownloadSettings());
        this.outboundThrottle.setSettings(settings.getUploadSettings());
    }

    @Override
    public int getPort() {
        if (channel != null) {
            return channel.socket().getLocalPort();
        }
        return -1;
    }

    /**
     * The pool for throttled sends: sends beyond the 100 threads wait in the unbounded queue in
     * arrival order instead of being rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            100, // core size
            100, // max size
            60, // idle timeout
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), // unlimited capacity
            new DaemonThreadFactory(this));

    {
        // with an unbounded queue only core threads ever run, so they are the ones that time out
        executor.allowCoreThreadTimeOut(true);
    }

}

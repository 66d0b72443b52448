/*
 * Supplies daemon threads, all named for throttled datagram forwarding, so pooled packet sends
 * never keep the JVM alive on their own.
 */
package com.xk72.proxy.forwarding;

import java.util.concurrent.ThreadFactory;

class DaemonThreadFactory implements ThreadFactory {

    final DatagramForwardingProxyServer server;

    DaemonThreadFactory(DatagramForwardingProxyServer server_) {
        server = server_;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "Datagram forwarder - throttled");
        thread.setDaemon(true);
        return thread;
    }

}

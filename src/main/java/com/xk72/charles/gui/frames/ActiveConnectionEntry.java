/*
 * Holds the live state of one proxied connection for the active connections view: the connection,
 * its remote address, start and end times, request and response counts, and links to its
 * neighbouring entries.
 */
package com.xk72.charles.gui.frames;

import com.xk72.proxy.Connection;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

class ActiveConnectionEntry {

    public final Connection connection;

    public final List<ActiveConnectionsFrame.ActiveTableModel.RemoteEndpoint> entries = new LinkedList<ActiveConnectionsFrame.ActiveTableModel.RemoteEndpoint>();

    public final Date startTime;
    public volatile Date endTime;
    /**
     * Links to the neighbouring entries. They are volatile so that other threads see updates
     * without locking.
     */
    public volatile ActiveConnectionEntry previous, next;
    public final InetSocketAddress remoteAddress;
    public volatile boolean active = true;

    public int number;

    public volatile int requestCount = 0;
    public volatile int responseCount = 0;

    public ActiveConnectionEntry(Connection connection, int number) {
        this.connection = connection;
        // Builds a new address from the host and port that the connection reports, so the
        // constructor needs a non-null connection with a remote location.
        this.remoteAddress = new InetSocketAddress(connection.getRemoteLocation()
                .getHost(), connection.getRemoteLocation().getPort());
        this.number = number;
        this.startTime = new Date();
    }
}

/*
 * Builds a Name/Value tree table describing a single transaction. setNodes empties the shared
 * root, fills it from the first selected node when that node is a Transaction, then reloads the
 * model. Top-level rows come first, followed by SSL, Connection, WebSockets, Timing and Size
 * groups. The private add helper drops any row whose value is null, so most rows appear only when
 * the transaction has that data. Dates, durations, speeds and sizes are formatted through the
 * formatter and formatDate inherited from GeneralViewerSpec.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Overview of one transaction: its request line and status, the SSL and WebSockets details, and
 * its timing and sizes.
 */
public class GeneralSectionViewer extends GeneralViewerSpec {
    /**
     * One root and one model serve every transaction. Rows are swapped under this root rather than
     * building a new model, so createTreeModel always returns the same instance.
     */
    private final DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");
    private final DefaultTreeTableModel model = new DefaultTreeTableModel(rootNode);

    /**
     * The columns are registered once, here; every row built below gives a name for the first
     * column and a value for the second.
     */
    public GeneralSectionViewer() {
        model.addColumn("Name");
        model.addColumn("Value");
    }

    @Override
    public void clear() {
        rootNode.removeAllChildren();
        // Without the reload the table would keep showing the removed rows.
        model.reload();
    }

    @Override
    public TreeTableModel createTreeModel() {
        return model;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // Old rows go first, so a null, empty or non-transaction selection leaves the table empty
        // after the reload.
        rootNode.removeAllChildren();
        // Only the first node is shown; any further selected nodes are ignored.
        if (nodes != null && nodes.length > 0 && nodes[0] instanceof Transaction) {
            addTransaction((Transaction) nodes[0]);
        }
        model.reload();
    }

    /**
     * The order of these calls is the order of the rows on screen.
     */
    private void addTransaction(Transaction t) {
        add(rootNode, "URL", t.toURL());
        add(rootNode, "Status", Transaction.getStatusDescription(t.getStatus()));
        if (t.getException() != null) {
            // Falls back to toString when the exception has no message, so the Failure row still
            // has text, such as the exception's class name.
            add(rootNode, "Failure", t.getException().getMessage() != null ? t.getException().getMessage() : t.getException().toString());
        }
        final Fields responseHeader = t.getResponseHeader();
        // Response Code only appears once a response header exists. The same check gates the
        // Content-Type row further down.
        if (responseHeader != null) {
            add(rootNode, "Response Code", t.getResponseStatus());
        }
        add(rootNode, "Protocol", t.getProtocolVersion());

        // The SSL group appears if either the server or the client side has a protocol. Its own
        // value shows the server-side protocol, which is blank when only the client side is set.
        if (t.getSslProtocol() != null || t.getClientSslProtocol() != null) {
            final DefaultTreeTableNode sslNode = new DefaultTreeTableNode("SSL", t.getSslProtocol());
            add(sslNode, "Protocol", t.getSslProtocol());
            add(sslNode, "Cipher Suite", t.getCipherSuite());
            add(sslNode, "ALPN", t.getAlpnProtocol());
            add(sslNode, "Client Protocol", t.getClientSslProtocol());
            add(sslNode, "Client Cipher Suite", t.getClientCipherSuite());
            addCertificates(sslNode, "Client Certificates", t.getClientCertificates());
            addCertificates(sslNode, "Server Certificates", t.getServerCertificates());
            rootNode.add(sslNode);
        }

        add(rootNode, "Method", t.getMethod());
        if (t.getKeptAlive() != null) {
            add(rootNode, "Kept Alive", t.getKeptAlive() ? "Yes" : "No");
        }
        if (responseHeader != null) {
            add(rootNode, "Content-Type", responseHeader.getField("Content-Type"));
        }
        if (t.getClientAddress() != null) {
            add(rootNode, "Client Address", t.getClientAddress().getHostAddress() + ":" + t.getClientPort());
        }
        if (t.getRemoteAddress() != null) {
            // The remote address is joined to the actual port, for example "host:443".
            add(rootNode, "Remote Address", t.getRemoteAddress() + ":" + t.getActualPort());
        }
        if (t.getTags() != null && !t.getTags().isEmpty()) {
            add(rootNode, "Tags", String.join(", ", t.getTags()));
        }

        final Map<String, String> attributes = t.getConnectionAttributes();
        if (attributes != null && !attributes.isEmpty()) {
            final DefaultTreeTableNode connectionNode = new DefaultTreeTableNode("Connection");
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                add(connectionNode, entry.getKey(), entry.getValue());
            }
            rootNode.add(connectionNode);
        }

        // Boolean.TRUE.equals treats a null WebSocket flag as false.
        if (Boolean.TRUE.equals(t.getWebSocket())) {
            final DefaultTreeTableNode webSocketNode = new DefaultTreeTableNode("WebSockets");
            add(webSocketNode, "Messages Sent", t.getMessagesSent());
            add(webSocketNode, "Messages Received", t.getMessagesReceived());
            add(webSocketNode, "Control Frames Sent", t.getControlFramesSent());
            add(webSocketNode, "Control Frames Received", t.getControlFramesReceived());
            rootNode.add(webSocketNode);
        }

        final DefaultTreeTableNode timingNode = new DefaultTreeTableNode("Timing");
        addDate(timingNode, "Request Start Time", t.getStartTime());
        addDate(timingNode, "Request End Time", t.getRequestCompleteTime());
        addDate(timingNode, "Response Start Time", t.getResponseBeginTime());
        addDate(timingNode, "Response End Time", t.getEndTime());
        // Duration is shown only once an end time exists, so a transaction still in progress gets
        // no Duration row.
        addDuration(timingNode, "Duration", t.getEndTime() != null ? t.getDuration() : null);
        addDuration(timingNode, "DNS", t.getDnsDuration());
        addDuration(timingNode, "Connect", t.getConnectDuration());
        addDuration(timingNode, "TLS Handshake", t.getSslDuration());
        addDuration(timingNode, "Request", ModelUtils.computeRequestDuration(t, null));
        addDuration(timingNode, "Latency", ModelUtils.computeWaitDuration(t, null));
        addDuration(timingNode, "Response", ModelUtils.computeResponseDuration(t, null));
        final Long totalDuration = ModelUtils.computeTotalDuration(t, null);
        // Each speed row needs a positive duration. A null or zero duration leaves the row out.
        if (totalDuration != null && totalDuration > 0) {
            add(timingNode, "Speed", formatter.formatSpeed(t.getTotalSize(), totalDuration));
        }
        // Recomputed here because the request duration above was passed straight to addDuration
        // and not kept.
        final Long requestDuration = ModelUtils.computeRequestDuration(t, null);
        if (requestDuration != null && requestDuration > 0) {
            add(timingNode, "Request Speed", formatter.formatSpeed(t.getTotalRequestSize(), requestDuration));
        }
        final Long responseDuration = ModelUtils.computeResponseDuration(t, null);
        if (responseDuration != null && responseDuration > 0) {
            add(timingNode, "Response Speed", formatter.formatSpeed(t.getTotalResponseSize(), responseDuration));
        }
        // Timing is always added, even if every child row was skipped.
        rootNode.add(timingNode);

        final DefaultTreeTableNode sizeNode = new DefaultTreeTableNode("Size");
        // The Request and Response nodes carry their totals in the value column, with handshake,
        // header and body sizes as children.
        final DefaultTreeTableNode requestNode = new DefaultTreeTableNode("Request", formatter.formatSize(t.getTotalRequestSize()));
        add(requestNode, "Handshake", formatter.formatSize(t.getRequestHandshakeSize()));
        add(requestNode, "Header", formatter.formatSize(t.getRequestHeaderSize()));
        add(requestNode, "Body", formatter.formatSize(t.getRequestSize()));
        sizeNode.add(requestNode);
        final DefaultTreeTableNode responseNode = new DefaultTreeTableNode("Response", formatter.formatSize(t.getTotalResponseSize()));
        add(responseNode, "Handshake", formatter.formatSize(t.getResponseHandshakeSize()));
        add(responseNode, "Header", formatter.formatSize(t.getResponseHeaderSize()));
        add(responseNode, "Body", formatter.formatSize(t.getResponseSize()));
        sizeNode.add(responseNode);
        rootNode.add(sizeNode);
    }

    /**
     * Rows without a value are left out.
     */
    private void add(DefaultTreeTableNode parent, String name, Object value) {
        // Because null values are skipped, callers can pass a possibly missing value without
        // checking it first.
        if (value != null) {
            parent.add(new DefaultTreeTableNode(name, value));
        }
    }

    /**
     * A null date is dropped before formatting, so formatDate never receives null.
     */
    private void addDate(DefaultTreeTableNode parent, String name, Date date) {
        if (date != null) {
            add(parent, name, formatDate(date));
        }
    }

    private void addDuration(DefaultTreeTableNode parent, String name, Long duration) {
        if (duration != null) {
            add(parent, name, formatter.formatDuration(duration));
        }
    }

    /**
     * The group's value is the certificate count, and each certificate becomes a subtree built by
     * PrincipalFormatter. A null or empty list adds nothing.
     */
    private void addCertificates(DefaultTreeTableNode parent, String name, List<Certificate> certificates) {
        if (certificates != null && !certificates.isEmpty()) {
            final DefaultTreeTableNode node = new DefaultTreeTableNode(name, certificates.size());
            for (Certificate certificate : certificates) {
                node.add(PrincipalFormatter.buildCertificateNode(certificate, formatter));
            }
            parent.add(node);
        }
    }
}

/*
 * Shows aggregate counts, timing, speeds and sizes for several selected nodes, computed by
 * TransactionSummary. The row nodes are created once by reset and held in fields. setNodes only
 * writes values into those nodes and then calls updateLayout, so the row structure never changes
 * between selections. clear removes every row and runs reset again, which builds fresh nodes and
 * repoints the fields. reset must run before setNodes, because the fields are null until then; the
 * constructor calls it for that reason.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.lib.TransactionSummary;
import com.xk72.charles.model.ModelNode;

/**
 * Overview of several nodes: the counts, timing and sizes of all the transactions under them.
 * reset() builds the rows and setNodes() fills them in.
 */
public class ListGeneralViewer extends GeneralViewerSpec {
    protected final DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");
    private final DefaultTreeTableModel model = new DefaultTreeTableModel(rootNode);

    /**
     * Each of these fields points at a row inside rootNode. After clear they point at the newly
     * built rows.
     */
    private DefaultTreeTableNode requestsNode;
    private DefaultTreeTableNode completedNode;
    private DefaultTreeTableNode incompleteNode;
    private DefaultTreeTableNode failedNode;
    private DefaultTreeTableNode blockedNode;
    private DefaultTreeTableNode dnsCountNode;
    private DefaultTreeTableNode connectCountNode;
    private DefaultTreeTableNode sslCountNode;
    private DefaultTreeTableNode keptAliveNode;
    private DefaultTreeTableNode protocolsNode;

    private DefaultTreeTableNode startNode;
    private DefaultTreeTableNode endNode;
    private DefaultTreeTableNode timespanNode;
    private DefaultTreeTableNode requestsPerSecondNode;
    private DefaultTreeTableNode durationNode;
    private DefaultTreeTableNode dnsNode;
    private DefaultTreeTableNode connectNode;
    private DefaultTreeTableNode sslNode;
    private DefaultTreeTableNode latencyNode;
    private DefaultTreeTableNode speedNode;
    private DefaultTreeTableNode requestSpeedNode;
    private DefaultTreeTableNode responseSpeedNode;

    private DefaultTreeTableNode requestSizeNode;
    private DefaultTreeTableNode responseSizeNode;
    private DefaultTreeTableNode combinedSizeNode;

    public ListGeneralViewer() {
        model.addColumn("Name");
        model.addColumn("Value");
        reset();
    }

    /**
     * Appends the rows to the root node.
     */
    protected void reset() {
        // reset only appends and never removes. Calling it again without emptying the root first
        // would duplicate every row, which is why clear removes the children before calling it.
        requestsNode = add(rootNode, "Requests");
        completedNode = add(rootNode, "Completed");
        incompleteNode = add(rootNode, "Incomplete");
        failedNode = add(rootNode, "Failed");
        blockedNode = add(rootNode, "Blocked");
        dnsCountNode = add(rootNode, "DNS");
        connectCountNode = add(rootNode, "Connects");
        sslCountNode = add(rootNode, "TLS Handshakes");
        keptAliveNode = add(rootNode, "Kept Alive");
        protocolsNode = add(rootNode, "Protocols");

        final DefaultTreeTableNode timingNode = add(rootNode, "Timing");
        startNode = add(timingNode, "Start");
        endNode = add(timingNode, "End");
        timespanNode = add(timingNode, "Timespan");
        requestsPerSecondNode = add(timingNode, "Requests / sec");
        durationNode = add(timingNode, "Duration");
        dnsNode = add(timingNode, "DNS");
        connectNode = add(timingNode, "Connect");
        sslNode = add(timingNode, "TLS Handshake");
        latencyNode = add(timingNode, "Latency");
        speedNode = add(timingNode, "Speed");
        requestSpeedNode = add(timingNode, "Request Speed");
        responseSpeedNode = add(timingNode, "Response Speed");

        final DefaultTreeTableNode sizeNode = add(rootNode, "Size");
        requestSizeNode = add(sizeNode, "Requests");
        responseSizeNode = add(sizeNode, "Responses");
        combinedSizeNode = add(sizeNode, "Combined");

        // Tells the table about the rows that were just built.
        model.reload();
    }

    /**
     * Returns the new node so reset can keep it in a field.
     */
    private static DefaultTreeTableNode add(DefaultTreeTableNode parent, String name) {
        final DefaultTreeTableNode node = new DefaultTreeTableNode(name);
        parent.add(node);
        return node;
    }

    @Override
    public void clear() {
        rootNode.removeAllChildren();
        reset();
    }

    @Override
    public TreeTableModel createTreeModel() {
        return model;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // A null selection becomes an empty array, so the summary covers zero transactions instead
        // of failing.
        final TransactionSummary summary = new TransactionSummary(nodes != null ? nodes : new ModelNode[0]);
        final int count = summary.getTotalCount();

        requestsNode.setValue(count);
        completedNode.setValue(summary.getCompletedCount());
        incompleteNode.setValue(summary.getIncompleteCount());
        failedNode.setValue(summary.getExceptionCount());
        blockedNode.setValue(summary.getBlockedCount());
        dnsCountNode.setValue(summary.getDnsCount());
        connectCountNode.setValue(summary.getConnectCount());
        sslCountNode.setValue(summary.getSslCount());
        keptAliveNode.setValue(summary.getKeptAliveCount());
        protocolsNode.setValue(String.join(", ", summary.getProtocolVersions()));

        // An empty string, rather than null, clears the cell when there is no start time.
        startNode.setValue(summary.getEarliestStartTime() != null ? formatDate(summary.getEarliestStartTime()) : "");
        endNode.setValue(summary.getLatestEndTime() != null ? formatDate(summary.getLatestEndTime()) : "");
        // Timespan runs from the earliest start to the latest end. A start of 10:00:00.000 and an
        // end of 10:00:02.500 give 2500 ms; it stays 0 if either time is missing.
        long timespan = 0;
        if (summary.getEarliestStartTime() != null && summary.getLatestEndTime() != null) {
            timespan = summary.getLatestEndTime().getTime() - summary.getEarliestStartTime().getTime();
        }
        timespanNode.setValue(formatter.formatDuration(timespan));
        // The rate needs a positive timespan. With 5 requests over 2500 ms, formatRate receives 5
        // and 2500.
        requestsPerSecondNode.setValue(timespan > 0 ? formatter.formatRate(count, timespan) : "");
        durationNode.setValue(formatter.formatDuration(summary.getTotalDuration()));
        dnsNode.setValue(formatter.formatDuration(summary.getDnsTotal()));
        connectNode.setValue(formatter.formatDuration(summary.getConnectTotal()));
        sslNode.setValue(formatter.formatDuration(summary.getSslTotal()));
        latencyNode.setValue(formatter.formatDuration(summary.getSumFirstDuration()));

        // Size arrays are indexed first by Type and then by Dimension; the TOTAL/TOTAL cell is the
        // sum over all transactions.
        final long requestBytes = summary.getRequestSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()];
        final long responseBytes = summary.getResponseSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()];
        final long combinedBytes = summary.getTotalSizes()[TransactionSummary.Dimension.TOTAL.ordinal()];
        // Overall speed divides combined bytes by the whole timespan. Request and response speeds
        // instead use their own interval durations from the summary.
        speedNode.setValue(timespan > 0 ? formatter.formatSpeed(combinedBytes, timespan) : "");
        final long requestDuration = summary.getRequestIntervalDuration();
        requestSpeedNode.setValue(requestDuration > 0 ? formatter.formatSpeed(requestBytes, requestDuration) : "");
        final long responseDuration = summary.getResponseIntervalDuration();
        responseSpeedNode.setValue(responseDuration > 0 ? formatter.formatSpeed(responseBytes, responseDuration) : "");

        requestSizeNode.setValue(formatter.formatSize(requestBytes));
        responseSizeNode.setValue(formatter.formatSize(responseBytes));
        combinedSizeNode.setValue(formatter.formatSize(combinedBytes));

        // Only values changed while the nodes stayed the same, and updateLayout is used to tell
        // the model.
        model.updateLayout();
    }
}

/*
 * Shows total, minimum, maximum and average for each measure across the transactions under the
 * shown nodes. setNodes builds a TransactionSummary and rebuilds every row under one root each
 * time, then reloads the model. The helper methods format the four cells, leaving a minimum blank
 * when it was never set and an average blank when the count is zero. reset clears the rows. The
 * tree table packs its name column on every layout.
 */
package com.xk72.charles.gui.transaction.summary;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.general.GeneralViewerPane;
import com.xk72.charles.gui.transaction.lib.TransactionSummary;
import com.xk72.charles.lib.ConfiguredValueFormatter;
import com.xk72.charles.lib.ValueFormatter;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Summary of the transactions under the shown nodes: for each measure its total, minimum,
 * maximum and average.
 */
public class SummaryPane extends GeneralViewerPane {
    private final NodeSelector session;
    private final ValueFormatter formatter = new ConfiguredValueFormatter();
    private final DefaultTreeTableNode rootNode = new DefaultTreeTableNode("Root");
    private final DefaultTreeTableModel model = new DefaultTreeTableModel(rootNode);
    private final JTreeTable treeTable;
    private final JScrollPane scrollPane;

    public SummaryPane(NodeSelector session) {
        this.session = session;
        model.addColumn("Name");
        model.addColumn("Total");
        model.addColumn("Min");
        model.addColumn("Max");
        model.addColumn("Avg");

        // Before each layout, the name column is packed to its content with a padding of 5.
        treeTable = new JTreeTable(model) {
            @Override
            public void doLayout() {
                TableUtils.packColumn(this, 0, 5);
                super.doLayout();
            }
        };
        scrollPane = buildScrollPane(treeTable);
    }

    @Override
    public String getTitle() {
        return "Summary";
    }

    @Override
    public Component getView() {
        return scrollPane;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // The superclass sees the nodes first.
        super.setNodes(nodes);

        final TransactionSummary summary = new TransactionSummary(nodes != null ? nodes : new ModelNode[0]);
        final int count = summary.getTotalCount();

        rootNode.removeAllChildren();
        // The Requests row fills only the Total cell, with the count.
        rootNode.add(new DefaultTreeTableNode("Requests", new Object[] { count }));
        // Duration and Latency average over all requests. DNS, Connect and TLS Handshake average
        // over their own counts, since not every transaction has those steps.
        addDuration("Duration", summary.getTotalDuration(), summary.getMinCompleteDuration(), summary.getMaxDuration(), count);
        addDuration("Latency", summary.getSumFirstDuration(), summary.getMinFirstDuration(), summary.getMaxFirstDuration(), count);
        addDuration("DNS", summary.getDnsTotal(), summary.getMinDns(), summary.getMaxDns(), summary.getDnsCount());
        addDuration("Connect", summary.getConnectTotal(), summary.getMinConnect(), summary.getMaxConnect(), summary.getConnectCount());
        addDuration("TLS Handshake", summary.getSslTotal(), summary.getMinSsl(), summary.getMaxSsl(), summary.getSslCount());
        // Rate rows have no total or average, only a minimum and a maximum.
        addRate("Request Speed", summary.getMinRequestRate(), summary.getMaxRequestRate());
        addRate("Response Speed", summary.getMinResponseRate(), summary.getMaxResponseRate());
        addRate("Speed", summary.getMinOverallRate(), summary.getMaxOverallRate());

        final DefaultTreeTableNode requestNode = new DefaultTreeTableNode("Request Size");
        final DefaultTreeTableNode responseNode = new DefaultTreeTableNode("Response Size");
        for (TransactionSummary.Type type : TransactionSummary.Type.values()) {
            // Turns the constant name into a label, so TOTAL becomes "Total".
            final String name = type.name().charAt(0) + type.name().substring(1).toLowerCase();
            requestNode.add(sizeNode(name, summary.getRequestSizes()[type.ordinal()], count));
            responseNode.add(sizeNode(name, summary.getResponseSizes()[type.ordinal()], count));
        }
        rootNode.add(requestNode);
        rootNode.add(responseNode);
        rootNode.add(sizeNode("Combined Size", summary.getTotalSizes(), count));
        rootNode.add(new DefaultTreeTableNode("Decoded Request Bodies", new Object[] { formatter.formatSize(summary.getDecodedRequestBytes()) }));
        rootNode.add(new DefaultTreeTableNode("Decoded Response Bodies", new Object[] { formatter.formatSize(summary.getDecodedResponseBytes()) }));

        model.reload();
    }

    /**
     * A minimum still at Long.MAX_VALUE was never set, and shows blank.
     */
    private void addDuration(String name, long total, long min, long max, int count) {
        // The average uses integer division: a total of 1000 over a count of 3 gives 333.
        rootNode.add(new DefaultTreeTableNode(name, new Object[] {
                formatter.formatDuration(total),
                min != Long.MAX_VALUE ? formatter.formatDuration(min) : "",
                formatter.formatDuration(max),
                count > 0 ? formatter.formatDuration(total / count) : "" }));
    }

    /**
     * The minimum is blank when it is still Float.MAX_VALUE, infinite or NaN.
     */
    private void addRate(String name, float min, float max) {
        rootNode.add(new DefaultTreeTableNode(name, new Object[] {
                "",
                min != Float.MAX_VALUE && !Float.isInfinite(min) && !Float.isNaN(min) ? formatter.formatSpeed(min) : "",
                formatter.formatSpeed(max),
                "" }));
    }

    /**
     * The dimensions array is indexed by Dimension ordinal. The average divides the TOTAL cell by
     * the request count.
     */
    private DefaultTreeTableNode sizeNode(String name, long[] dimensions, int count) {
        final long total = dimensions[TransactionSummary.Dimension.TOTAL.ordinal()];
        final long min = dimensions[TransactionSummary.Dimension.MIN.ordinal()];
        return new DefaultTreeTableNode(name, new Object[] {
                formatter.formatSize(total),
                min != Long.MAX_VALUE ? formatter.formatSize(min) : "",
                formatter.formatSize(dimensions[TransactionSummary.Dimension.MAX.ordinal()]),
                count > 0 ? formatter.formatSize(total / count) : "" });
    }

    @Override
    public void reset() {
        super.reset();
        // Leaves the pane empty until the next setNodes.
        rootNode.removeAllChildren();
        model.reload();
    }
}

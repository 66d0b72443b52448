/*
 * Shows a set of chart views for a node selection as tabs along the bottom: Timeline, Sizes,
 * Duration, Types and Flow, in that order. Each tab wraps its own table model or panel in a
 * borderless scroll pane. setNodes passes the same node array to all five views. The session
 * selector given to the constructor is shared with the double-click handlers on the Timeline,
 * Sizes and Duration tables.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.NodeTarget;
import com.xk72.charles.gui.transaction.lib.TransactionDoubleClickHandler;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.model.ModelNode;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class ChartPane implements NodeTarget {

    /**
     * The tabbed pane is the only component handed out by getView; every tab is added to it during
     * construction.
     */
    private final JTabbedPane tabs;
    /**
     * The four models and the flow panel are assigned once by the create methods called from the
     * constructor, so they are never null when setNodes runs.
     */
    private ChartTimelineTableModel timelineModel;
    private ChartSizeTableModel sizeModel;
    private ChartDurationTableModel durationModel;
    private ChartTypeTableModel typeModel;
    private FlowChartPanel flowPanel;

    private final NodeSelector session;

    public ChartPane(NodeSelector session) {
        this.session = session;
        this.tabs = new JTabbedPane(SwingConstants.BOTTOM);
        UIUtils.configureAttachedTabs(tabs);
        // Stores this pane on the tab component under that key, so code that holds only the Swing
        // component can look up the owning pane.
        tabs.putClientProperty("myClientProperty", this);

        // Tab order is set by the order of these calls, because each method appends its tab to the
        // end.
        this.createTimelineTab();
        this.createSizesTab();
        this.createDurationTab();
        this.createTypesTab();
        this.createFlowTab();
    }

    private void createFlowTab() {
        flowPanel = new FlowChartPanel();
        JScrollPane scroller = new JScrollPane(flowPanel);
        UIUtils.removeScrollBorder(scroller);
        tabs.add(scroller, "Flow");
    }

    private void createTypesTab() {
        typeModel = new ChartTypeTableModel();
        // The Types table is two-column: the MIME type, shown with an icon, and a bar cell.
        JTable table = new ChartJTable.TwoCol(typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
        table.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
        table.setShowVerticalLines(false);
        TableUtils.configureTable(table);
        final JScrollPane scroller = new JScrollPane(table);
        UIUtils.removeScrollBorder(scroller);
        tabs.add(scroller, "Types");
    }

    /**
     * Builds the Duration tab the same way as the Sizes and Timeline tabs: a three-column table
     * whose middle column shows the transaction file name and whose last column is drawn as a
     * chart bar.
     */
    private void createDurationTab() {
        durationModel = new ChartDurationTableModel();
        JTable table = new ChartJTable.ThreeCol(durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.configureTable(table);
        // A double-click on a row is handled with the session, so a transaction can be opened from
        // this chart; the Types tab gets no such handler.
        table.addMouseListener(new TransactionDoubleClickHandler(table, session));
        final JScrollPane scroller = new JScrollPane(table);
        UIUtils.removeScrollBorder(scroller);
        tabs.add(scroller, "Duration");
    }

    private void createSizesTab() {
        sizeModel = new ChartSizeTableModel();
        JTable table = new ChartJTable.ThreeCol(sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));
        table.setShowVerticalLines(false);
        TableUtils.configureTable(table);
        table.addMouseListener(new TransactionDoubleClickHandler(table, session));
        final JScrollPane scroller = new JScrollPane(table);
        UIUtils.removeScrollBorder(scroller);
        tabs.add(scroller, "Sizes");
    }

    private void createTimelineTab() {
        timelineModel = new ChartTimelineTableModel();
        JTable table = new ChartJTable.ThreeCol(timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
        UIUtils.configureTable(table);
        table.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
        table.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
        table.setShowVerticalLines(false);
        TableUtils.configureTable(table);
        table.addMouseListener(new TransactionDoubleClickHandler(table, session));
        final JScrollPane scroller = new JScrollPane(table);
        UIUtils.removeScrollBorder(scroller);
        tabs.add(scroller, "Timeline");
    }

    @Override
    public Component getView() {
        return this.tabs;
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        // All views are updated with the same array; the flow panel may skip its rebuild when the
        // selection is unchanged and the user has zoomed or panned.
        timelineModel.view(nodes);
        sizeModel.view(nodes);
        durationModel.view(nodes);
        typeModel.view(nodes);
        flowPanel.view(nodes);
    }

    @Override
    public void reset() {
        // noop
    }

    @Override
    public String getTitle() {
        return "Chart";
    }

    @Override
    public boolean canClose() {
        // The chart view never blocks closing.
        return true;
    }
}

/*
 * Plots request and response throughput over time as a translucent bar chart. view collects the
 * transactions under the selected nodes and merges their request and response flow ranges. It
 * places each range relative to the earliest transaction start and puts a newly built chart into a
 * ChartPanel subclass. That subclass shows the tooltip of the bar under the pointer, or of the
 * nearest bar within 10 pixels. The current axes are kept so that re-viewing the same nodes leaves
 * a zoomed or panned chart in place. Colours follow the light or dark appearance, both when the
 * chart is built and when the appearance changes.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.AquaAppearance;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.OverridableValueFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TimeRange;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;

public class FlowChartPanel extends JPanel {

    /**
     * The Swing chart panel is created once; view swaps a new chart into it each time.
     */
    private final ChartPanel thePanel;
    /**
     * These are the axes of the chart now shown; they stay null until the first view call, and
     * isSameSelection uses them to detect user zoom or pan.
     */
    private ValueAxis domain, range;

    /**
     * This is the array last passed to view; its elements are compared by identity.
     */
    private ModelNode[] currentNodes = null;

    public FlowChartPanel() {
        super();
        setLayout(new BorderLayout());
        // The panel starts with no chart. It draws at sizes from 160x90 up to 1920x1080, with
        // buffering, save, zoom and tooltips enabled but no properties or print menu items.
        thePanel = new ChartPanel(null, 160, 90, 160, 90, 1920, 1080, true, false, true, false, true, true) {

            // The distance limit is measured in unscaled chart units, the same space as the entity
            // areas.
            private static final double MAX_TOOLTIP_DISTANCE = 10;

            @Override
            public String getToolTipText(MouseEvent event) {
                String text = null;
                ChartRenderingInfo info = this.getChartRenderingInfo();
                if(info != null) {
                    EntityCollection entities = info.getEntityCollection();
                    if(entities != null) {
                        double minDistance = Double.MAX_VALUE;
                        Insets insets = this.getInsets();
                        // Maps the mouse point into unscaled chart space by removing the insets
                        // and dividing by the scale. For example, x 110 with a left inset of 10
                        // and a scale of 2 gives 50.
                        int
                                x = (int) ((event.getX() - insets.left) / this.getScaleX()),
                                y = (int) ((event.getY() - insets.top) / this.getScaleY());
                        for(Iterator iterator = entities.iterator(); iterator.hasNext(); ) {
                            ChartEntity entity = (ChartEntity) iterator.next();
                            String toolTip = entity.getToolTipText();
                            if(toolTip != null) {
                                Shape area = entity.getArea();
                                // A bar that contains the point wins at once; otherwise the loop
                                // remembers the closest bar that is nearer than the limit.
                                if(area.contains(x, y)) {
                                    return toolTip;
                                } else {
                                    double distance = this.distanceToEntity(x, y, entity);
                                    if(distance < MAX_TOOLTIP_DISTANCE && distance < minDistance) {
                                        minDistance = distance;
                                        text = toolTip;
                                    }
                                }
                            }
                        }
                    }
                }
                // A null result means no tooltip is shown.
                return text;
            }

            // Measures the distance from the point to the bar's bounding rectangle, using 0 on any
            // axis where the point lies within the rectangle. For example, point (5,20) against
            // bounds x=10, y=0, w=20, h=30 gives dx 5 and dy 0, so the distance is 5 and the bar's
            // tooltip is shown.
            private double distanceToEntity(int x, int y, ChartEntity entity) {
                Shape area = entity.getArea();
                Rectangle
                        b = area.getBounds();
                int
                        dx, dy;
                if(x < b.x) {
                    dx = b.x - x;
                } else if(x > b.x + b.width) {
                    dx = x - (b.x + b.width);
                } else {
                    dx = 0;
                }
                if(y < b.y) {
                    dy = b.y - y;
                } else if(y > b.y + b.height) {
                    dy = y - (b.y + b.height);
                } else {
                    dy = 0;
                }
                return Math.sqrt(dx * dx + dy * dy);
            }
        };
        this.add(thePanel, BorderLayout.CENTER);
        UIUtils.enableLcdText(thePanel);
        // Recolours whichever chart is currently shown when the light/dark appearance changes.
        AquaAppearance.addAppearanceListener(FlowChartPanel.this, event -> {
            JFreeChart current = thePanel.getChart();
            // The chart is null until the first view call, so there is nothing to recolour yet.
            if(current != null) {
                FlowChartPanel.this.updateChartColors(current);
            }
        });
    }

    private boolean isSameSelection(ModelNode[] newList) {
        // Returns false whenever a rebuild is needed: there is no chart yet, both axes are still
        // auto-ranged (not zoomed or panned), or the arrays differ in length or contents. So an
        // untouched chart is always rebuilt, which picks up new flow data.
        if(domain == null || range == null
                || (domain.isAutoRange() && range.isAutoRange())
                || currentNodes == null || newList == null
                || currentNodes.length != newList.length) {
            return false;
        }
        for(int index = 0; index < newList.length; index++) {
            // This is an identity comparison: a new array holding the same node objects still
            // counts as the same selection.
            if(currentNodes[index] != newList[index]) {
                return false;
            }
        }
        return true;
    }

    public void view(ModelNode[] nodes) {
        if(this.isSameSelection(nodes)) {
            return;
        }
        this.currentNodes = nodes;
        List transactions = new ArrayList();
        new TransactionCollector(transactions).collectAll(nodes);

        ArrayList
                requestData = new ArrayList(),
                responseData = new ArrayList();

        // With no transactions, both values keep their seeds and createChart adds no points, so
        // the seeds are never used in arithmetic.
        long
                minStart = Long.MAX_VALUE, maxEnd = 0;
        boolean open = false;

        for(Object transactionObj : transactions) {
            Transaction transaction = (Transaction) transactionObj;
            // A transaction with no end time is still open, so the chart end is moved to the
            // current time.
            if(transaction.getEndTime() == null) {
                open = true;
            } else if(transaction.getEndTime().getTime() > maxEnd) {
                maxEnd = transaction.getEndTime().getTime();
            }
            if(transaction.getStartTime().getTime() < minStart) {
                minStart = transaction.getStartTime().getTime();
            }
            // Flow ranges from every transaction are merged into one request list and one response
            // list.
            requestData.addAll(transaction.getRequestFlow().getData());
            responseData.addAll(transaction.getResponseFlow().getData());
        }

        if(open) {
            maxEnd = System.currentTimeMillis();
        }

        // trimToSize releases unused capacity; the lists are then sorted by their elements'
        // natural order.
        requestData.trimToSize();
        Collections.sort(requestData);

        responseData.trimToSize();
        Collections.sort(responseData);

        final JFreeChart chart = createChart(minStart, maxEnd, requestData, responseData);
        // Keeps the new chart's axes so the next view call can tell whether the user has zoomed or
        // panned.
        range = ((XYPlot)chart.getPlot()).getRangeAxis();
        domain = ((XYPlot)chart.getPlot()).getDomainAxis();
        thePanel.setChart(chart);

        // Colours for the current appearance are applied immediately; later changes are handled
        // by the listener registered in the constructor.
        this.updateChartColors(chart);
    }

    private void updateChartColors(JFreeChart chart) {
        // The dark palette uses dark grey backgrounds with white text; the light palette uses a
        // light grey chart area, a white plot and legend, and black text.
        if(AquaAppearance.isDark(FlowChartPanel.this)) {
            chart.setBackgroundPaint(new Color(49, 49, 51));
            chart.getPlot().setBackgroundPaint(new Color(49, 49, 51));
            chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.white);
            chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.white);
            chart.getLegend().setBackgroundPaint(new Color(59, 59, 61));
            chart.getLegend().setItemPaint(Color.white);
        } else {
            chart.setBackgroundPaint(new Color(237, 237, 237));
            chart.getPlot().setBackgroundPaint(Color.white);
            chart.getXYPlot().getDomainAxis().setTickLabelPaint(Color.black);
            chart.getXYPlot().getRangeAxis().setTickLabelPaint(Color.black);
            chart.getLegend().setBackgroundPaint(Color.white);
            chart.getLegend().setItemPaint(Color.black);
        }
    }

    private static JFreeChart createChart(long start, long end, List<TimeRange> requestData, List<TimeRange> responseData) {
        TimePeriodValues
                requests = new TimePeriodValues("Request");
        TimePeriodValues responses = new TimePeriodValues("Response");
        for(TimeRange range : requestData) {
            // The plotted value is range.duration times 1000, divided by the range's span in
            // milliseconds plus one; the +1 prevents a division by zero for a zero-length range.
            // For example, duration 2048 with start 100 and end 199 gives 2048000 / 100 = 20480.
            final double speed = (double) (range.duration * 1000L) / (1L + range.end - range.start);
            // Times are shifted by the earliest transaction start, so the domain axis counts
            // milliseconds from the start of the selection.
            final SimpleTimePeriod period = new SimpleTimePeriod(range.start - start, range.end - start);
            requests.add(new TimePeriodValue(period, speed));
        }
        for(TimeRange range : responseData) {
            final double speed = (double) (range.duration * 1000L) / (1L + range.end - range.start);
            final SimpleTimePeriod period = new SimpleTimePeriod(range.start - start, range.end - start);
            responses.add(new TimePeriodValue(period, speed));
        }
        // Requests become series 0 and responses series 1, which the renderer's series colours
        // below rely on.
        TimePeriodValuesCollection dataset = new TimePeriodValuesCollection();
        dataset.addSeries(requests);
        dataset.addSeries(responses);

        final Font axisFont = UIUtils.scaleFont(UIUtils.getConfiguredFont("Table"), 0.85f);
        final OverridableValueFormatter formatter = new OverridableValueFormatter();

        formatter.setBytesSpeed(true);
        formatter.setMillisTime(false);

        final NumberAxis
                domain = new NumberAxis();
        domain.setTickLabelFont(axisFont);
        domain.setAutoRangeIncludesZero(true);
        // Domain tick values are millisecond offsets shown as durations; parse is unsupported
        // because the axis only formats values.
        domain.setNumberFormatOverride(new NumberFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(formatter.formatDuration((long)number));
            }

            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(formatter.formatDuration(number));
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                throw new UnsupportedOperationException();
            }
        });

        NumberAxis range = new NumberAxis();
        range.setTickLabelFont(axisFont);
        range.setAutoRangeIncludesZero(true);
        final NumberFormat rangeFormatter = new NumberFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                // Formats the absolute value and puts the minus sign back afterwards, so negative
                // ticks read as "-" followed by the usual speed text.
                String speed = formatter.formatSpeed(Math.abs((float)number));
                // Drops a trailing ".00" after three digits or after 32, 64 or 96, so "512.00 "
                // becomes "512 "; the pattern is not anchored, so "1512.00 " becomes "1512 ".
                speed = speed.replaceFirst("(([0-9][0-9][0-9])|(32)|(64)|(96))\\.00[ ]", "$1 ");
                if(number < 0) {
                    speed = "-" + speed;
                }
                return toAppendTo.append(speed);
            }

            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return this.format((double)number, toAppendTo, pos);
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                throw new UnsupportedOperationException();
            }
        };
        range.setNumberFormatOverride(rangeFormatter);
        // The tick unit source is given the same formatter, so automatically chosen ticks are
        // labelled in the same way as the axis.
        range.setStandardTickUnits(new PowerOfTwoTickUnitSource(rangeFormatter));

        XYBarRenderer renderer = new XYBarRenderer();
        renderer.setBarPainter(new StandardXYBarPainter());
        // Alpha 175 makes the bars translucent, so overlapping request and response bars stay
        // visible.
        renderer.setSeriesPaint(0, new Color(61, 50, 216, 175));
        renderer.setSeriesPaint(1, new Color(215, 58, 50, 175));
        renderer.setShadowVisible(false);
        // The tooltip strings produced here are the ones the panel's getToolTipText searches
        // through.
        renderer.setDefaultToolTipGenerator(new TimelineToolTipGenerator(formatter, rangeFormatter));

        final XYPlot plot = new XYPlot(dataset, domain, range, renderer);
        // Panning and zooming set explicit axis ranges, which turns off auto-range and makes
        // isSameSelection keep this chart.
        plot.setDomainPannable(true);
        plot.setRangePannable(true);
        plot.setDomainZeroBaselineVisible(false);
        plot.setRangeZeroBaselineVisible(true);

        LegendTitle legend = new LegendTitle(plot);
        legend.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
        legend.setFrame(new LineBorder(plot.getOutlinePaint(), new BasicStroke(1.0f), new RectangleInsets(1.0, 1.0, 1.0, 1.0)));
        legend.setBackgroundPaint(Color.white);
        legend.setItemFont(axisFont);

        // The built-in legend is turned off in the constructor call, and the custom-framed legend
        // is added in the initializer instead.
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false) {{
            setBorderVisible(false);
            addLegend(legend);
        }};

        chart.setAntiAlias(true);
        chart.setTextAntiAlias(true);
        // When desktop rendering hints exist, their text antialiasing setting replaces the default
        // set just above.
        if (UIUtils.getDesktopHints() != null)
            chart.setTextAntiAlias(UIUtils.getDesktopHints().get(RenderingHints.KEY_TEXT_ANTIALIASING));

        return chart;
    }
    
}

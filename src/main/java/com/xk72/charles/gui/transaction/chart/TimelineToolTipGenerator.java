package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimePeriod;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.XYDataset;

import com.xk72.charles.lib.OverridableValueFormatter;

/**
 * A tool tip generator for an XYDataset of time period values
 */
class TimelineToolTipGenerator implements XYToolTipGenerator {
    /**
     * One buffer is reused for every tool tip, so one generator must not be shared across threads.
     */
    final StringBuilder buffer;
    final OverridableValueFormatter formatter;
    final NumberFormat numberFormat;

    /**
     * Constructor
     * @param formatter OverridableValueFormatter instance
     * @param numberFormat Number format instance
     */
    TimelineToolTipGenerator(OverridableValueFormatter formatter, NumberFormat numberFormat) {
        this.formatter = formatter;
        this.numberFormat = numberFormat;
        this.buffer = new StringBuilder();
    }

    /**
     * Generates the tool tip for an item of the dataset
     * @param xyDataset An XYDataset instance
     * @param seriesIndex index of the series
     * @param item index of the item in the series
     * @return the tool tip text
     */
    public String generateToolTip(XYDataset xyDataset, int seriesIndex, int item) {
        buffer.setLength(0);
        // Assumes the dataset is a TimePeriodValuesCollection, or the cast throws.
        TimePeriodValues timePeriodValues = ((TimePeriodValuesCollection) xyDataset).getSeries(seriesIndex);
        buffer.append(timePeriodValues.getKey());
        buffer.append(':');
        buffer.append(' ');

        TimePeriod timePeriod = timePeriodValues.getTimePeriod(item);
        long start = timePeriod.getStart().getTime();
        long end = timePeriod.getEnd().getTime();
        double value = timePeriodValues.getValue(item).doubleValue();
        // The period end is inclusive, so 1 is added; with value as a rate per second, 2000 ms at
        // 512 gives 1024 bytes.
        long totalSize = (long) ((end + 1 - start) * value / 1000);

        formatter.appendDurationCompact(buffer, start);
        buffer.append(" - ");
        // The shown end is one past the inclusive end, matching the duration below.
        formatter.appendDurationCompact(buffer, end + 1);
        buffer.append(" (");
        formatter.appendDurationCompact(buffer, end + 1 - start);
        buffer.append(") ");
        buffer.append(formatter.formatSize(totalSize));
        buffer.append(" (");
        buffer.append(numberFormat.format(value));
        buffer.append(")");

        return buffer.toString();
    }
}

/*
 * Adapts a transaction into a ChartEntry for the size chart: its bar runs from zero to the total
 * response size, measured against the model's largest size.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.model.Transaction;

public class SizeInfo extends ChartEntry {

    final ChartSizeTableModel sizeModel;

    public SizeInfo(ChartSizeTableModel sizeModel) {
        this.sizeModel = sizeModel;
    }

    @Override
    public void update(Transaction transaction) {
        start = 0;
        end = transaction.getTotalResponseSize();
        timelineStart = 0;
        // The timeline ends at the model's maxSize, so a 500-byte response with a maxSize of 2000
        // covers a quarter of the range.
        timelineEnd = sizeModel.maxSize;
        // An entry counts as open while its transaction has no end time.
        open = transaction.getEndTime() == null;

    }

    @Override
    public String describe() {
        StringBuffer
                text = new StringBuffer();
        text.append("Size ");
        text.append(sizeModel.formatter.formatSizeDetailed(end));
        return text.toString();
    }

    @Override
    public String getShortLabel() {
        return sizeModel.formatter.formatSize(end);
    }

}

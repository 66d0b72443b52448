/*
 * Chart model that groups transactions by the content type of their response header and shows one
 * row per type with its summed response bytes, plus a footer with the grand total. update() builds
 * one TypeStats per distinct type, orders them in the reverse of TypeStatsComparator's order, and
 * records maxSize and totalSize for bar scaling and the footer. Column 1 refills the one shared
 * TypeEntry on each lookup.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartTypeTableModel extends AbstractChartTableModel {
    /**
     * Replaced by a fresh list on every update; row count and lookups follow it rather than
     * transactions.
     */
    private List<TypeStats> types = ListUtils.newList();
    long totalSize;
    long maxSize;

    private static final String[] HEADERS = new String[]{
            "Type", "Size"
    };

    private static final Class<?>[] CLASSES = new Class<?>[]{
            String.class, TypeEntry.class
    };

    public ChartTypeTableModel() {
        super(HEADERS, CLASSES, 1);

        info = new TypeEntry(this);
    }

    @Override
    protected void update() {
        Map<String, TypeStats> statsMap = new HashMap<String, TypeStats>();

        for (Transaction transaction : transactions) {
            Fields r = transaction.getResponseHeader();
            // Transactions without a response header are skipped, so they count toward no type and
            // not toward the total.
            if (r != null) {
                String type = ContentTypes.getContentType(r);

                TypeStats typeStats = statsMap.get(type);
                if (typeStats == null) {
                    typeStats = new TypeStats(this, type);
                    statsMap.put(type, typeStats);
                }

                long size = transaction.getTotalResponseSize();

                // Example: two image/png responses of 100 and 300 bytes and one text/html of 50
                // give rows png (400, count 2) and html (50), maxSize 400 and totalSize 450.
                typeStats.bytes += size;
                typeStats.count++;
            }
        }

        types = new ArrayList<TypeStats>(statsMap.values());
        Collections.sort(types, new TypeStatsComparator());
        Collections.reverse(types);

        int rows = types.size();

        maxSize = 0;
        totalSize = 0;
        for (int i = 0; i < rows; i++) {
            long tSize = types.get(i).bytes;
            if (tSize > maxSize) maxSize = tSize;
            totalSize += tSize;
        }
    }

    @Override
    public int getRowCount() {
        return types.size() + footerRows;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (rowIndex < types.size()) {
            TypeStats row = types.get(rowIndex);

            switch (columnIndex) {
                case 0:
                    return row.name;
                case 1:
                    ((TypeEntry) info).populate(row);
                    return info;
                default:
                    return row;
            }
        }
        return getFooterValueAt(rowIndex - types.size(), columnIndex);
    }

    @Override
    protected Object getFooterValueAt(int rowIndex, int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "Total Size";
            case 1:
                // A zero total leaves the footer size cell blank.
                if (totalSize != 0) {
                    return formatter.formatSize(totalSize);
                }
        }
        return null;
    }
}

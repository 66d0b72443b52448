/*
 * Cell renderer that draws a ChartEntry as a horizontal bar scaled onto the entry's timeline, with
 * optional milestone segments laid over it and a short label to the right.
 * getTableCellRendererComponent stores the entry and the selection state, and paintComponent draws
 * from them when the table paints the cell, which lets table models hand out one reused entry for
 * every row. Values that are not ChartEntry objects render as ordinary text.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DefaultChartTableCellRenderer extends DefaultTableCellRenderer {

    private static final int INSET = 3;

    /**
     * Palette layout: indexes 0 and 1 are the bar's unselected and selected fills, then milestone
     * i uses 2 + 2i and 3 + 2i. With 8 colours per palette, milestones 0 to 2 fit.
     */
    private static final int FILL_INDEX = 0;
    private static final int SELECTED_FILL_INDEX = 1;
    private static final int RESPONSE_FILL_INDEX = 2;
    private static final int SELECTED_RESPONSE_INDEX = 3;
    private static final int RESPONSE_SLOTS = 2;

    private static final Color[] NORMAL_COLORS = new Color[]{
            new Color(61, 50, 216),
            new Color(123, 126, 241),
            new Color(57, 124, 203),
            new Color(128, 182, 228),
            new Color(52, 178, 226),
            new Color(128, 227, 251),
            new Color(50, 214, 216),
            new Color(123, 241, 232)
    };

    private static final Color[] BLOCKED_COLORS = new Color[]{
            new Color(215, 58, 50),
            new Color(240, 127, 123),
            new Color(202, 57, 176),
            new Color(227, 128, 217),
            new Color(195, 52, 225),
            new Color(224, 128, 250),
            new Color(141, 50, 215),
            new Color(183, 123, 240)
    };

    private static final Color UNSELECTED_TEXT_COLOR = Color.gray;
    private static final Color SELECTED_TEXT_COLOR = Color.white;

    /**
     * Default space reserved at the right of the cell for the label drawn after the bar.
     */
    private static final int DEFAULT_RIGHT_MARGIN = 35;

    private ChartEntry info;
    private boolean selected;
    private final int rightMargin;
    private final StringBuffer buf = new StringBuffer();

    public DefaultChartTableCellRenderer() {
        this(DEFAULT_RIGHT_MARGIN);
    }

    public DefaultChartTableCellRenderer(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (info == null) return;

        // Open entries switch to BLOCKED_COLORS and get an ellipsis after their label.
        Color[] selectedColors = (info.open ? BLOCKED_COLORS : NORMAL_COLORS);

        int xOffset = 0;
        int width = (getWidth() - 2 * INSET) - rightMargin;
        int height = getHeight();

        // Timeline units per pixel. Example: timeline 0 to 1000 across 200 px gives 5, so an entry
        // from 100 to 600 starts at 20 px and is 100 px long.
        double scale = ((double) (info.timelineEnd - info.timelineStart)) / width;

        int start = (int) ((info.start - info.timelineStart) / scale);

        final int[] milestonePxs;
        if (info.milestones != null) {
            milestonePxs = new int[info.milestones.length];
            for (int i = 0; i < milestonePxs.length; i++) {
                // A milestone of -1 is absent and stays -1 in pixels, so it is skipped when
                // drawing.
                if (info.milestones[i] != -1) {
                    milestonePxs[i] = (int) ((info.milestones[i] - info.timelineStart) / scale);
                } else {
                    milestonePxs[i] = -1;
                }
            }
        } else {
            milestonePxs = null;
        }

        int length = (int) ((info.end - info.start) / scale);

        g.setColor(selected ? selectedColors[SELECTED_FILL_INDEX] : selectedColors[FILL_INDEX]);
        g.fillRect(xOffset + start + INSET, INSET, length + 1, height - 2 * INSET + 1);

        if (milestonePxs != null) {
            for (int i = 0; i < milestonePxs.length; i++) {
                if (milestonePxs[i] != -1) {
                    g.setColor(selected ? selectedColors[SELECTED_RESPONSE_INDEX + i * RESPONSE_SLOTS] : selectedColors[RESPONSE_FILL_INDEX + i * RESPONSE_SLOTS]);
                    // Each milestone segment runs from its own position to the end of the main
                    // bar, painted over it; in the example above a milestone at 300 maps to 60 px
                    // and spans 101 - 40 = 61 px. Later milestones paint over earlier ones.
                    g.fillRect(xOffset + milestonePxs[i] + INSET, INSET, length + 1 - (milestonePxs[i] - start), height - 2 * INSET + 1);
                }
            }
        }

        g.setColor(selected ? SELECTED_TEXT_COLOR : UNSELECTED_TEXT_COLOR);

        String shortLabel = info.getShortLabel();
        if (shortLabel != null) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            buf.setLength(0);
            buf.append(shortLabel);

            if (info.open) {
                buf.append("\u2026");
            }

            // The label starts one inset past the bar's right end, on a baseline one inset above
            // the bottom of the cell.
            g.drawString(buf.toString(), xOffset + start + INSET + length + INSET, height - INSET);
        }
    }

    @Override
    public void setFont(Font font) {
        // Text is drawn at 80% of the size of the font the table assigns.
        super.setFont(UIUtils.scaleFont(font, 0.8f));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        this.selected = isSelected;

        if (value instanceof ChartEntry) {
            // Clearing the text leaves the default painting empty, so only the bar and label
            // appear.
            setText(null);
            info = (ChartEntry) value;
        } else {
            info = null;
        }

        return this;
    }
}

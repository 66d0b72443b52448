/*
 * Paints a JTabbedPane as one row of equal-width tabs that fill the pane, with flat filled
 * backgrounds, bold labels, thin separator lines and no content border. The nested layout fills
 * rects. paintTabArea then reads rects to paint each visible tab, and afterwards draws the
 * separators over them. Colours are fixed in installDefaults and picked on each paint from two
 * checks, usesDarkTheme() and isFrameActive(), which delegate to UIUtils.isFrameActive and
 * AquaAppearance.isDark respectively. A rollover change repaints only the old and new tab areas,
 * and only TOP and BOTTOM placements are accepted.
 */
package com.xk72.charles.gui.lib;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class FramesTabbedPaneUI extends BasicTabbedPaneUI {
    /**
     * All colours are assigned in installDefaults, which Swing runs when the UI is installed, so
     * they are null before that.
     */
    private Color unselectedTextDark;
    private Color unselectedTextLight;
    private Color rolloverText;
    private Color selectedTextDark;
    private Color selectedTextLight;

    private Color unselectedText;
    private Color unselectedHoverText;
    private Color selectedOffText;
    private Color unselectedBackgroundDark;
    private Color unselectedRolloverBackgroundDark;
    private Color unselectedBackgroundLight;
    private Color unselectedRolloverBackgroundLight;
    private Color rolloverBackgroundLight;
    private Color rolloverBackgroundDark;
    private Color selectedBackgroundDark;
    private Color selectedRolloverBackgroundDark;
    private Color selectedBackgroundLight;
    private Color separatorLineColor;

    /**
     * This is Swing's factory hook. It ignores the component and returns a fresh instance, so
     * per-pane state such as rects and the rollover index is never shared.
     */
    public static ComponentUI createUI(final JComponent jComponent) {
        return new FramesTabbedPaneUI();
    }

    /**
     * Demo with three tabs over a pink pane; the third panel is non-opaque, so the pane's
     * background shows through its content area.
     */
    public static void main(final String[] args) {
        final JFrame frame = new JFrame("Frames Tabbed Pane UI");
        final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
        tabs.setBackground(Color.pink);
        tabs.setUI((TabbedPaneUI) createUI(tabs));

        {
            final JPanel panel = new JPanel();
            panel.setBackground(Color.white);
            tabs.add("Long Label", panel);
        }

        {
            final JPanel panel = new JPanel();
            panel.setBackground(Color.red);
            tabs.add("P2", panel);
        }

        final JPanel panel = new JPanel();
        panel.setOpaque(false);
        tabs.add("P3", panel);

        frame.getContentPane().add(tabs, BorderLayout.CENTER);

        frame.setBounds(0, 0, 500, 500);
        frame.setVisible(true);
    }

    /**
     * Swaps in the layout that splits the full width between tabs, instead of the basic layout's
     * content-sized tabs.
     */
    protected LayoutManager createLayoutManager() {
        return new FramesTabbedPaneLayout(this);
    }

    protected void paintContentBorder(final Graphics graphics, final int tabPlacement, final int selectedIndex) {
        // No content border is painted
    }

    /**
     * Only tabs whose rectangle meets the clip are painted. Separators are drawn after the loop so
     * they sit on top of every tab background, including tabs that setRolloverTab has just
     * repainted.
     */
    protected void paintTabArea(final Graphics g, final int tabPlacement, final int selectedIndex) {
        final int tabCount = tabPane.getTabCount();
        final Rectangle iconRect = new Rectangle();
        final Rectangle textRect = new Rectangle();
        final Rectangle clipRect = g.getClipBounds();
        for (int i = 0; i < tabCount; i++) {
            if (rects[i].intersects(clipRect)) {
                paintTab(g, tabPlacement, rects, i, iconRect, textRect);
            }
        }
        paintSeparators(g, tabPlacement, rects, tabCount);
    }

    protected void paintTab(final Graphics g, final int tabPlacement, final Rectangle[] rects,
                            final int tabIndex, final Rectangle iconRect, final Rectangle textRect) {
        final Rectangle tabRect = rects[tabIndex];
        final boolean isSelected = tabPane.getSelectedIndex() == tabIndex;
        final String title = tabPane.getTitleAt(tabIndex);
        final Font plainFont = tabPane.getFont();
        final Font boldFont = plainFont.deriveFont(Font.BOLD);
        // Metrics always come from the bold font, so layoutLabel positions the text at the size it
        // is actually drawn in.
        final FontMetrics metrics = g.getFontMetrics(boldFont);
        final Icon icon = getIconForTab(tabIndex);

        layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect,
                iconRect, textRect, isSelected);

        // When a custom tab component is set, neither background nor label is painted here; the
        // component draws itself.
        if (tabPane.getTabComponentAt(tabIndex) == null) {
            String title2 = title;

            final Graphics2D g2D = (Graphics2D) g;
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final boolean isRolloverTab = getRolloverTab() == tabIndex;
            // Selection wins over rollover, so a hovered selected tab keeps the selected
            // background.
            if (isSelected) {
                g.setColor(selectedTabBackground());
            } else if (isRolloverTab) {
                g.setColor(rolloverTabBackground());
            } else {
                g.setColor(unselectedTabBackground());
            }
            g2D.fillRect(tabRect.x, tabRect.y, tabRect.width, tabRect.height);
            paintTabLabel(g, tabPlacement, boldFont, metrics, tabIndex, title2, textRect, isSelected, isRolloverTab);
        }
    }

    private void paintSeparators(final Graphics g, final int tabPlacement, final Rectangle[] rects, final int tabCount) {
        // Works on a copy of the Graphics so the inverse transform, stroke and hint changes do not
        // reach later painting.
        Graphics2D g2d = (Graphics2D) g.create();
        final AffineTransform translation = g2d.getFontRenderContext().getTransform();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setColor(separatorColor());

        float scale;
        try {
            // Undoing the font render context transform and then mapping each point forward
            // through it draws the lines in device pixels. At a scale of 2, a separator at x 166
            // maps to 332 and is drawn at 331.
            g2d.transform(translation.createInverse());
            scale = (float) translation.getScaleX();
        } catch (NoninvertibleTransformException ite) {
            scale = 1;
        }

        // Above a scale of 1, the stroke widens to the scale factor; otherwise the default stroke
        // stays.
        if (scale > 1) {
            g2d.setStroke(new BasicStroke(scale));
        }

        float fpts[] = new float[4];
        // -1 marks values not yet set. With zero or one tab the loop never runs, and the bottom
        // line is skipped.
        int lineStartX = -1;
        int lineEndX = -1;
        int lineY = -1;
        // Draws one vertical separator at the right edge of each tab except the last. For example,
        // three 166-wide tabs from x 0 get separators at 166 and 332.
        for (int i = 0; i < tabCount - 1; i++) {
            final Rectangle rect = rects[i];

            final int separatorX = rect.x + rect.width;
            fpts[0] = separatorX;
            fpts[1] = rect.y;
            fpts[2] = separatorX;
            fpts[3] = rect.height - 1;

            if (i == 0) {
                lineStartX = rect.x;
            }
            // After the last pass this is the right edge of the second-to-last tab plus its width
            // plus one: 332 + 166 + 1 = 499 in the example.
            lineEndX = separatorX + rect.width + 1;
            // Keeps the lowest tab bottom seen, so the horizontal line runs along the bottom of
            // the row.
            lineY = Math.max(rect.y + rect.height, lineY);

            translation.transform(fpts, 0, fpts, 0, 2);
            // The one-pixel left shift places the line just inside the tab's right edge.
            g2d.drawLine((int) fpts[0] - 1, (int) fpts[1], (int) fpts[2] - 1, (int) fpts[3] - 1);
        }

        if (lineStartX != -1 && lineEndX != -1 && lineY != -1) {
            fpts[0] = lineStartX;
            fpts[1] = lineY;
            fpts[2] = lineEndX;
            fpts[3] = lineY;
            translation.transform(fpts, 0, fpts, 0, 2);
            // The horizontal line sits one device pixel above the tab bottom and reaches one pixel
            // further right.
            g2d.drawLine((int) fpts[0], (int) fpts[1] - 1, (int) fpts[2] + 1, (int) fpts[3] - 1);
        }
    }

    /**
     * Zero shifts stop the basic UI from nudging the selected tab's label away from the others.
     */
    protected int getTabLabelShiftY(final int tabPlacement, final int tabIndex, final boolean isSelected) {
        return 0;
    }

    protected int getTabLabelShiftX(final int tabPlacement, final int tabIndex, final boolean isSelected) {
        return 0;
    }

    protected void paintTabLabel(final Graphics g, final int tabPlacement, final Font font,
                                  final FontMetrics metrics, final int tabIndex,
                                  final String title, final Rectangle textRect,
                                  final boolean isSelected, final boolean isRolloverTab) {
        g.setFont(font);

        // Enabled labels are coloured as selected, then hovered, then normal. When the pane or
        // this tab is disabled, the title is drawn twice from the tab background colour: brighter,
        // then darker one pixel up and left.
        if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex)) {
            if (isSelected) {
                g.setColor(selectedTextColor());
            } else {
                if (isRolloverTab) {
                    g.setColor(rolloverTextColor());
                } else {
                    g.setColor(tabTextColor());
                }
            }
            g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
        } else {
            g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
            g.drawString(title, textRect.x, textRect.y + metrics.getAscent());
            g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
            g.drawString(title, textRect.x - 1, textRect.y + metrics.getAscent() - 1);
        }
    }

    protected void installDefaults() {
        // super runs first so the fixed insets below replace the look and feel's values. Zero
        // content-border insets match paintContentBorder painting nothing.
        super.installDefaults();
        tabAreaInsets = new Insets(0, 0, 0, 0);
        tabInsets = new Insets(5, 5, 5, 5);
        contentBorderInsets = new Insets(0, 0, 0, 0);

        unselectedTextDark = new Color(103, 103, 103);
        unselectedTextLight = new Color(96, 97, 98);
        // rolloverText reuses the same Color instance as unselectedTextDark.
        rolloverText = unselectedTextDark;

        selectedTextDark = new Color(33, 33, 33);
        selectedTextLight = new Color(255, 255, 255);

        unselectedText = new Color(107, 107, 107);
        unselectedHoverText = new Color(107, 107, 107);
        selectedOffText = new Color(119, 119, 119);

        unselectedBackgroundDark = new Color(196, 196, 196);
        unselectedRolloverBackgroundDark = new Color(39, 40, 40);
        unselectedBackgroundLight = new Color(236, 236, 236);
        unselectedRolloverBackgroundLight = new Color(39, 40, 40);

        rolloverBackgroundLight = new Color(189, 189, 189);
        rolloverBackgroundDark = new Color(33, 34, 35);

        selectedBackgroundDark = new Color(212, 212, 212);
        selectedRolloverBackgroundDark = new Color(61, 63, 62);

        selectedBackgroundLight = new Color(246, 246, 246);

        separatorLineColor = new Color(0, 0, 0, 33);
    }

    protected void setRolloverTab(final int index) {
        final int oldRollover = getRolloverTab();
        super.setRolloverTab(index);
        // Only a real change repaints. The union covers both tabs, so moving from tab 0 to tab 1
        // refreshes both at once. Since the indexes differ, at least one is not -1, and r is never
        // null at repaint.
        if (oldRollover != index) {
            Rectangle r = null;
            if (oldRollover != -1) {
                r = rects[oldRollover];
            }
            if (index != -1) {
                if (r != null) {
                    r = r.union(rects[index]);
                } else {
                    r = rects[index];
                }
            }
            tabPane.repaint(r);
        }
    }

    /**
     * Chooses by isFrameActive() alone, whatever usesDarkTheme() returns.
     */
    private Color rolloverTabBackground() {
        return isFrameActive() ? rolloverBackgroundDark : rolloverBackgroundLight;
    }

    /**
     * When usesDarkTheme() is true, isFrameActive() selects between the two dark variants;
     * otherwise the single light colour is used.
     */
    private Color selectedTabBackground() {
        if (usesDarkTheme()) {
            final boolean hasRollover = isFrameActive();
            return hasRollover ? selectedRolloverBackgroundDark : selectedBackgroundDark;
        } else {
            return selectedBackgroundLight;
        }
    }

    /**
     * In both branches, isFrameActive() picks the variant.
     */
    private Color unselectedTabBackground() {
        if (usesDarkTheme()) {
            final boolean hasRollover = isFrameActive();
            return hasRollover ? unselectedRolloverBackgroundDark : unselectedBackgroundDark;
        } else {
            final boolean hasRollover = isFrameActive();
            return hasRollover ? unselectedRolloverBackgroundLight : unselectedBackgroundLight;
        }
    }

    /**
     * Tests isFrameActive() first and usesDarkTheme() second, the reverse nesting of the
     * background helpers.
     */
    private Color tabTextColor() {
        if (isFrameActive()) {
            return usesDarkTheme() ? unselectedTextLight : unselectedHoverText;
        } else {
            return usesDarkTheme() ? unselectedTextDark : unselectedText;
        }
    }

    private Color separatorColor() {
        return separatorLineColor;
    }

    private Color rolloverTextColor() {
        return rolloverText;
    }

    private Color selectedTextColor() {
        if (usesDarkTheme()) {
            final boolean hasRollover = isFrameActive();
            return hasRollover ? selectedTextLight : selectedTextDark;
        } else {
            return selectedOffText;
        }
    }

    /**
     * Reports AquaAppearance.isDark for the pane; the colour helpers above read it under this
     * name.
     */
    private boolean isFrameActive() {
        return AquaAppearance.isDark(tabPane);
    }

    /**
     * Reports UIUtils.isFrameActive for the pane.
     */
    private boolean usesDarkTheme() {
        return UIUtils.isFrameActive((JComponent) tabPane);
    }

    /**
     * Places all tabs in a single row and splits the pane's width evenly among them.
     */
    public static class FramesTabbedPaneLayout extends BasicTabbedPaneUI.TabbedPaneLayout {

        final FramesTabbedPaneUI owner;

        public FramesTabbedPaneLayout(FramesTabbedPaneUI owner) {
            // TabbedPaneLayout is an inner class of BasicTabbedPaneUI, so its constructor needs
            // the enclosing UI instance given explicitly.
            owner.super();
            this.owner = owner;
        }

        @Override
        protected void calculateTabRects(int tabPlacement, int tabCount) {
            Dimension size = owner.tabPane.getSize();
            Insets insets = owner.tabPane.getInsets();
            Insets tabAreaInsets = owner.getTabAreaInsets(tabPlacement);

            int x, y, i;

            // Any placement other than TOP or BOTTOM throws, so panes using this UI must stay at
            // TOP or BOTTOM.
            switch (tabPlacement) {
                case SwingConstants.LEFT:
                case SwingConstants.RIGHT:
                default:
                    throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);

                case SwingConstants.TOP:
                case SwingConstants.BOTTOM:
                    // Integer division, with the last tab taking the rest. A width of 500 with
                    // three tabs puts 166-wide tabs at x 0 and 166, and the last tab at x 332 gets
                    // 500 - 332 = 168. With no tabs, the width is 0 and the loop does nothing.
                    int tabWidth = tabCount > 0 ? size.width / tabCount : 0;

                    owner.maxTabHeight = owner.calculateMaxTabHeight(tabPlacement);

                    x = insets.left + tabAreaInsets.left;
                    y = insets.top + tabAreaInsets.top;

                    for (i = 0; i < tabCount; i++) {
                        Rectangle rect = owner.rects[i];
                        rect.x = x;
                        rect.y = y;
                        rect.width = (i < tabCount - 1 ? tabWidth : size.width - x);
                        rect.height = owner.maxTabHeight;
                        x += tabWidth;
                    }
                    // One run, which is also the selected run, tells the basic UI there is no
                    // wrapping or run rotation to handle.
                    owner.runCount = 1;
                    owner.selectedRun = 0;
            }
        }
    }
}

package com.xk72.charles.gui.lib;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class FramesTabbedPaneLayout extends BasicTabbedPaneUI.TabbedPaneLayout {

    final FramesTabbedPaneUI owner;
    
    public FramesTabbedPaneLayout(FramesTabbedPaneUI owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    protected void calculateTabRects(int tabPlacement, int tabCount) {
        Dimension size = owner.tabPane.getSize();
        Insets insets = owner.tabPane.getInsets();
        Insets tabAreaInsets = owner.getTabAreaInsets(tabPlacement);

        int x, y, i;

        // Only TOP and BOTTOM placements are laid out. LEFT, RIGHT and any other value throw.
        switch (tabPlacement) {
            case SwingConstants.LEFT:
            case SwingConstants.RIGHT:
            default:
                throw new IllegalStateException("tabPlacement not supported: " + tabPlacement);

            case SwingConstants.TOP:
            case SwingConstants.BOTTOM:
                // Tabs share the width equally and the last tab takes the remainder. At width 100
                // with 3 tabs, the first two are 33 wide.
                int tabWidth = size.width / tabCount;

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
                // All tabs sit in a single run, so the selected run is always 0.
                owner.runCount = 1;
                owner.selectedRun = 0;
        }
    }
}

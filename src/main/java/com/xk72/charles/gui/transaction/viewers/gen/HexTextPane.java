/*
 * A hex/ASCII text pane tied to a HexViewer, whose requests to scroll a rectangle into view do
 * nothing.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class HexTextPane extends HexAsciiTextPane {
    final HexViewer viewer;
    HexTextPane(HexViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void scrollRectToVisible(Rectangle r) {
        // Scrolling is disabled
    }
}

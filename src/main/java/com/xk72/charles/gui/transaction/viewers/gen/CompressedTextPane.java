/*
 * Hex and ASCII text pane for the compressed viewer that ignores every scrollRectToVisible
 * request, so the scroll position stays put.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;

import java.awt.Rectangle;

class CompressedTextPane extends HexAsciiTextPane {
    final CompressedViewer viewer;
    CompressedTextPane(CompressedViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void scrollRectToVisible(Rectangle r) {
        // Scrolling is disabled
    }
}

/*
 * Renders each Color entry of a list or combo box as a wide swatch image with no text, centred in
 * the cell; a null entry shows as a white swatch with a black border.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

class ColorSwatchRenderer extends DefaultListCellRenderer {
    final HighlightSettingsPanel.CategoryPanel outer;

    ColorSwatchRenderer(HighlightSettingsPanel.CategoryPanel panel) {
        super();
        outer = panel;
    }

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The cast holds because DefaultListCellRenderer returns itself, a JLabel, set up for this
        // cell.
        JLabel label = (JLabel) component;
        label.setText("");
        label.setIcon(HighlightSettingsPanel.createSwatchIcon((Color) value, 200, 16));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        return component;
    }
}

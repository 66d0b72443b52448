/*
 * A label whose icon is a 16 by 16 swatch of the color it holds, white until a color is set.
 */
package com.xk72.charles.gui.settings;

import java.awt.Color;

import javax.swing.JLabel;

class HighlightSettingsPanel$ColorLabel extends JLabel {
    private Color color;

    public HighlightSettingsPanel$ColorLabel() {
        super(HighlightSettingsPanel.createSwatchIcon(null, 16, 16));
    }

    public void setColor(Color color) {
        // Passing null shows white again.
        this.color = color;
        setIcon(HighlightSettingsPanel.createSwatchIcon(color, 16, 16));
    }

    public Color getColor() {
        return color;
    }
}

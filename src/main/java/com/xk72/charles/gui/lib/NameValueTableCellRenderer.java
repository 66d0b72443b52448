/*
 * Renderer for two-column name/value tables. View column 0 is drawn as the name: bold, gray,
 * right-aligned, with more right padding. Other columns use a plain copy of the renderer's font,
 * the table foreground and left alignment. Fonts and colours are built lazily on the first call to
 * either font getter. A selected cell turns white when the renderer is opaque or the table has
 * focus.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

public class NameValueTableCellRenderer extends DefaultTableCellRenderer.UIResource {

    private Font normalFont;
    private Font emphasisedFont;
    private Color normalColor;
    private Color emphasisedColor;
    private Color selectedColor;

    /**
     * The two borders mirror each other's side padding, 2 and 1 pixels, so name and value sit
     * close to the column boundary between them.
     */
    protected Border normalBorder = new EmptyBorder(0, 2, 0, 1);
    protected Border emphasisedBorder = new EmptyBorder(0, 1, 0, 2);

    private void initStyles()
    {
        Font f = getFont();
        if (f == null) {
            // Fallback when the renderer has no font yet.
            f = new Font("Dialog", Font.PLAIN, 10);
        }
        normalFont = new Font(f.getFamily(), f.getStyle(), f.getSize());
        emphasisedFont = new Font(f.getFamily(), Font.BOLD, f.getSize());

        // The normal foreground is taken from the table defaults once, on the first call, and reused afterwards.
        normalColor = UIManager.getColor("Table.foreground");
        // Fixed colours that do not follow the look and feel.
        emphasisedColor = Color.gray;
        selectedColor = Color.white;
    }

    protected Font normalFont()
    {
        if (normalFont == null) {
            initStyles();
        }
        return normalFont;
    }

    protected Font emphasisedFont()
    {
        if (emphasisedFont == null) {
            initStyles();
        }
        return emphasisedFont;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (column == 0)
        {
            // The font getter runs before setForeground, which ensures initStyles has set the
            // colour fields used on the next line.
            setFont(emphasisedFont());
            setForeground((isSelected && (isOpaque() || table.isFocusOwner())) ? selectedColor : emphasisedColor);
            setHorizontalAlignment(SwingConstants.RIGHT);
            setBorder(emphasisedBorder);
        }
        else
        {
            setFont(normalFont());
            setForeground((isSelected && (isOpaque() || table.isFocusOwner())) ? selectedColor : normalColor);
            setHorizontalAlignment(SwingConstants.LEFT);
            setBorder(normalBorder);
        }

        return this;
    }
}

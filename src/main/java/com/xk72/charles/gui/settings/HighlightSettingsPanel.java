package com.xk72.charles.gui.settings;

import com.renleto.CharlesContext;
import com.xk72.charles.config.CategoryConfiguration;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.RowEditor;
import com.xk72.charles.gui.lib.RowsTableModelWrapper;
import com.xk72.charles.gui.lib.RowsTablePanel;
import com.xk72.util.ObjectUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class HighlightSettingsPanel extends AbstractImportExportSettingsPanel<CategoryConfiguration> {

    /**
     * The first entry is null so a category can have no highlight; createSwatchIcon draws it as
     * white. The order here is the order shown in the color picker.
     */
    final static Color[] swatchColors = new Color[]{
            null,
            new Color(0xB3E2CD),
            new Color(0xFDCDAC),
            new Color(0xCBD5E8),
            new Color(0xF4CAE4),
            new Color(0xE6F5C9),
            new Color(0xFFF2AE),
            new Color(0xF1E2CC),
            new Color(0xCCCCCC)
    };
    /**
     * Holds the rows being edited; they are written back to the configuration only through
     * getPanelConfiguration.
     */
    private final HighlightSettingsPanel$CategoryTableModel tableModel = new HighlightSettingsPanel$CategoryTableModel();

    public HighlightSettingsPanel() {
        super(CharlesContext.getInstance().getBundle().getString("settings.highlight.name"));
        setHelp(ctx.getBundle().getString("settings.highlight.help"));

        add(FormUtils.createBlurb(ctx.getBundle().getString("settings.highlight.blurb")));

        RowsTablePanel rowsTablePanel = new RowsTablePanel<>(new RowsTableModelWrapper(tableModel), new HighlightTableConfigurer(this));
        rowsTablePanel.setEditor((RowEditor) new HighlightSettingsPanel$CategoryPanel(this));
        rowsTablePanel.addTo(this);
        rowsTablePanel.getTable().setDefaultRenderer(Color.class, new HighlightSettingsPanel$2(this));
    }

    protected CategoryConfiguration getConfiguration() {
        return ctx.getConfiguration().getCategoryConfiguration();
    }

    protected CategoryConfiguration newConfiguration() {
        return new CategoryConfiguration();
    }

    protected void getPanelConfiguration(CategoryConfiguration configuration) {
        configuration.setCategories(tableModel.getRows());
    }

    protected void setPanelConfiguration(CategoryConfiguration configuration) {
        // Rows are cloned so edits in the table don't touch the live configuration until it is
        // saved.
        tableModel.setRows(ObjectUtils.cloneAll(configuration.getCategories()));
    }

    protected void configurationUpdated() {
        // Sets the category configuration back onto itself, so whatever the setter triggers runs
        // again with the saved categories.
        ctx.getConfiguration().setCategoryConfiguration(ctx.getConfiguration().getCategoryConfiguration());
    }

    /**
     * Builds a filled swatch with a one-pixel black border; a null color gives white. For 16x16
     * the border is drawn from 0,0 to 15,15, which is why one is subtracted, so it stays inside
     * the image.
     */
    public static ImageIcon createSwatchIcon(Color swatchColor, int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setPaint(swatchColor == null ? Color.WHITE : swatchColor);
        g2d.fillRect(0, 0, width, height);
        g2d.setPaint(Color.BLACK);
        g2d.drawRect(0, 0, width - 1, height - 1);
        return new ImageIcon(bi);
    }
}

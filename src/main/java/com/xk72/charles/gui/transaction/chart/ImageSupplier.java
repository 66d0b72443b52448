/*
 * Renders a chart table to an image and writes it as a JPEG to the file chosen in a file dialog.
 * The chosen filter is ignored, so the format is JPEG whatever the file name. A write failure is
 * shown as an error instead of being thrown.
 */
package com.xk72.charles.gui.transaction.chart;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.lib.BaseFileChooserHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;

class ImageSupplier extends BaseFileChooserHandler {

    final ChartJTable table;

    ImageSupplier(ChartJTable table) {
        this.table = table;
    }

    @Override
    public void scanFile(File file, FileFilter fileFilter) {
        BufferedImage image = this.table.createImage();
        try {
            ImageIO.write(image, "jpg", file);
        } catch(IOException ioe) {
            CharlesContext.getInstance().error("Export Error", "Failed to save the exported image", ioe);
        }
    }

}

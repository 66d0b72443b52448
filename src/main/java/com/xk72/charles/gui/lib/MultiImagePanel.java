/*
 * Panel that draws a list of images stacked vertically with a gap between them. Each image is
 * labelled above with its pixel size in the default label font. getPreferredSize adds up the same
 * per-image height that paint uses, so a scroll pane can show the whole stack. setImages and
 * clearImages replace the list and repaint.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class MultiImagePanel extends JPanel {


    private static final int imageGap = 10;

    private List<? extends Image> images;

    private final Font font;

    public MultiImagePanel() {
        setBackground(Color.white);
        font = UIManager.getDefaults().getFont("Label.font");
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (images != null) {
            g.setFont(font);

            int x = 0;
            int y = 0;
            // Room above each image for its label: for a font of size 13, the label baseline is at
            // 16 and the image starts 23 below the entry's top.
            int dimGap = font.getSize() + imageGap;
            for (Image image : images) {
                int imageWidth = image.getWidth(null);
                int imageHeight = image.getHeight(null);

                // Images whose size is not yet known report -1; their label is skipped. Passing
                // this as the observer repaints the panel once loading completes.
                if (imageWidth >= 0 && imageHeight >= 0) {
                    g.drawString(imageWidth + " x " + imageHeight, x, y + font.getSize() + 3);
                }
                g.drawImage(image, x, y + dimGap, this);

                // Each entry takes image height plus font size plus two gaps. A 100-pixel image
                // with font 13 moves the next entry down 133.
                y += imageHeight + dimGap + imageGap;
            }
        }
    }

    public boolean hasImages() {
        return images != null && !images.isEmpty();
    }

    public void setImages(List<? extends Image> images) {
        this.images = images;
        repaint();
    }

    public void clearImages() {
        this.images = null;
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (images != null) {
            int height = 0;
            int width = 0;
            for (Image image : images) {
                height += image.getHeight(null) + font.getSize() + imageGap + imageGap;
                width = Math.max(width, image.getWidth(null));
            }
            return new Dimension(width, height);
        }

        return super.getPreferredSize();
    }

}

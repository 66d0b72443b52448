package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Shows one image below a line of text giving its pixel dimensions. Images given as bytes are
 * decoded by the toolkit, so animated GIFs animate.
 */
public class ImagePanel extends JPanel {

	/**
	 * Pixels between the font-sized text band and the top of the image.
	 */
	private static final int imageGap = 10;

	private Image image;

	private final Font font;

	public ImagePanel() {
		setBackground(Color.white);
		font = UIManager.getDefaults().getFont("Label.font");
	}

	public void setImage(Image image) {
		this.image = image;
		revalidate();
		repaint();
	}

	public void setImage(byte[] bytes) {
		// The toolkit loads the bytes asynchronously, so the size arrives later through
		// imageUpdate.
		setImage(Toolkit.getDefaultToolkit().createImage(bytes));
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		if (image != null) {
			g.setFont(font);
			int imageWidth = image.getWidth(this);
			int imageHeight = image.getHeight(this);
			// The size is -1 until the toolkit has read the image header.
			if (imageWidth >= 0 && imageHeight >= 0) {
				// Baseline at font size plus 3, e.g. 15 for a 12 point font, while the image
				// starts at 22.
				g.drawString(imageWidth + " x " + imageHeight, 0, font.getSize() + 3);
			}
			g.drawImage(image, 0, font.getSize() + imageGap, this);
		}
	}

	/**
	 * Lays the panel out again once the toolkit knows the image's size.
	 */
	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
		// Only size information changes the layout. The superclass still repaints as frames
		// arrive.
		if ((infoflags & (ImageObserver.WIDTH | ImageObserver.HEIGHT)) != 0) {
			revalidate();
		}
		return super.imageUpdate(img, infoflags, x, y, w, h);
	}

	@Override
	public Dimension getPreferredSize() {
		if (image != null) {
			// A size of -1 counts as 0 until known. The height adds the text band above the image.
			return new Dimension(Math.max(image.getWidth(this), 0), Math.max(image.getHeight(this), 0) + font.getSize() + imageGap);
		}
		return super.getPreferredSize();
	}
}

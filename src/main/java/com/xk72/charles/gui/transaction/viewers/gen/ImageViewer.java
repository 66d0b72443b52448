/*
 * Renders image bodies. ICO and BMP bodies go to the image4j decoders, and WebP goes through an
 * ImageIO reader found and test-decoded once when the viewer is built. Every other type is handed
 * as bytes to ImagePanel. canView needs a header text starting with "image/" and a body. A decode
 * IOException becomes a label showing its message.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICODecoder;

public class ImageViewer extends AbstractScrollPaneTransactionViewer {

    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer");

    /**
     * Looks up the first ImageIO reader for "webp" and decodes the bundled "sample.webp" resource
     * with it. The reader is returned only if that decode produces an image. Otherwise, or when no
     * reader exists, it logs a warning and returns null, which turns WebP support off for this
     * viewer.
     */
    private ImageReader resetViewport() {
        Iterator it = ImageIO.getImageReadersByFormatName("webp");
        ImageReader imr = null;

        if (it.hasNext()) {
            try {
                imr = (ImageReader)it.next();
                InputStream sample = Thread.currentThread().getContextClassLoader().getResourceAsStream("sample.webp");
                if (readImage(imr, sample) != null) {
                    return imr;
                }
            }
            catch (Throwable iioe) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Error initialising WebP image reader", iioe);
                }
                else {
                    logger.log(Level.INFO, "Error initialising WebP image reader: " + iioe.getMessage());
                }
            }
        }

        logger.warning("No WebP image reader initialised, WebP image viewing will not be available");
        return null;
    }

    /**
     * Points the reader at the stream and decodes image index 0. The stream is always closed
     * afterwards, whether the decode succeeds or throws.
     */
    private BufferedImage readImage(ImageReader imr, InputStream in) throws IOException {
        try {
            ImageInputStream iin = ImageIO.createImageInputStream(in);
            imr.setInput(iin);
            BufferedImage image = imr.read(0);
            return image;
        }
        finally {
            in.close();
        }
    }

    /**
     * Initialized once per viewer instance by the probe above; null means WebP bodies fall through
     * to the generic ImagePanel branch.
     */
    private final ImageReader webpReader = resetViewport();

    @Override
    public String getTitle() {
        return "Image";
    }

    @Override
    public ViewerContentType getContentType() {
        return ViewerContentType.IMAGE;
    }

    public static boolean isImageResponse(Transaction transaction) {
        // Checks the header for the fixed direction value 2.
        return loadContent(transaction, 2);
    }

    public static boolean loadContent(Transaction transaction, int direction) {
        String contentType = getHeaderText(transaction, direction);
        // Only the prefix is tested, e.g. "image/png" and "image/svg+xml" both qualify while
        // "application/octet-stream" does not.
        return contentType != null && contentType.startsWith("image/");
    }

    @Override
    public boolean canView(Transaction transaction, int direction) {
        return loadContent(transaction, direction) && hasBody(transaction, direction);
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int direction) {
        String contentType = AbstractTransactionViewer.getHeaderText(transaction, direction);
        byte[] bytes = getBodyBytes(transaction, direction);

        if (contentType != null && bytes != null) {
            // ICO files can hold several images, so all of them are decoded and shown together in
            // a MultiImagePanel.
            if (contentType.equals("image/x-icon")) {
                try {
                    List<BufferedImage> icons = ICODecoder.read(new ByteArrayInputStream(bytes));
                    MultiImagePanel multiImagePanel = new MultiImagePanel();
                    multiImagePanel.setImages(icons);
                    return new ViewerContent(multiImagePanel);
                }
                catch (IOException ex) {
                    return createLabelContent(ex.getMessage());
                }
            }
            else if (contentType.equals("image/x-ms-bmp") || contentType.equals("image/bmp")) {
                try {
                    BufferedImage bmpImage = BMPDecoder.read(new ByteArrayInputStream(bytes));
                    ImagePanel imagePanel = new ImagePanel();
                    imagePanel.setImage(bmpImage);
                    return new ViewerContent(imagePanel);
                }
                catch (IOException ex) {
                    return createLabelContent(ex.getMessage());
                }
            }
            else if (contentType.equals("image/webp") && webpReader!= null) {
                try {
                    // The single shared reader is locked and reset before each use, so concurrent
                    // calls cannot interleave input and each decode starts from a fresh reader
                    // state.
                    synchronized (webpReader) {
                        webpReader.reset();
                        BufferedImage webpImage = readImage(webpReader, new ByteArrayInputStream(bytes));
                        ImagePanel imagePanel = new ImagePanel();
                        imagePanel.setImage(webpImage);
                        return new ViewerContent(imagePanel);
                    }
                }
                catch (IOException ex) {
                    return createLabelContent(ex.getMessage());
                }
            }
            else {
                // All remaining image types, and WebP when no reader was initialised, are passed
                // to ImagePanel as raw bytes.
                ImagePanel imagePanel = new ImagePanel();
                imagePanel.setImage(bytes);
                return new ViewerContent(imagePanel);
            }
        }

        return null;
    }

}

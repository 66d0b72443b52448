package com.renleto;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MultiResolutionImage;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility methods for image handling.
 */
public class ImageUtils {

    /**
     * Creates a multi-resolution image from the two given resolution variants.
     * @param baseImage first resolution variant
     * @param retinaImage second resolution variant
     * @return multi-resolution image
     */
    public static Image toMultiResolutionImage(Image baseImage, Image retinaImage) {
        // Both variants become buffered images first, which may block until they have loaded.
        return new BaseMultiResolutionImage(toBufferedImage(baseImage), toBufferedImage(retinaImage));
    }

    /**
     * Blocks until the given image loads.
     * @param image image to wait on
     */
    public static void waitForImageLoad(Image image) {
        // A one-element array, so the observer lambda can change the flag and both sides can lock
        // on it.
        final boolean[] complete = new boolean[] { false };
        ImageObserver observer = (img, infoflags, x, y, width, height) -> {
            // Done when every pixel has arrived with a known size, or when loading was aborted.
            if (width != -1 && height != -1 && (infoflags & ImageObserver.ALLBITS) != 0
                    || (infoflags & ImageObserver.ABORT) != 0) {
                synchronized (complete) {
                    complete[0] = true;
                    complete.notify();
                }
                return false;
            }
            return true;
        };
        synchronized (complete) {
            // A known width from getWidth ends the wait at once; an interrupt also stops waiting,
            // possibly before loading finishes.
            while (!complete[0] && image.getWidth(observer) == -1) {
                try {
                    complete.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Transforms the provided image of any type into a buffered image. If the
     * image already is a buffered image, it is returned directly. Otherwise,
     * a new buffered image is created and the source image is drawn on it.
     * @param image image to create a buffered image for
     * @return a buffered image
     */
    public static BufferedImage toBufferedImage(Image image) {
        // A buffered image is returned as it is, not copied, so changes to the result change the
        // input.
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        waitForImageLoad(image);

        // Width and height are read only after loading; if loading was aborted they may be -1, and
        // the constructor then throws.
        BufferedImage copy = new BufferedImage(image.getWidth(null),
                image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    /**
     * Applies an image filter to the provided image. If the image is a
     * <code>MultiResolutionImage</code>, the filter is applied to all resolution
     * variants.
     * @param image image to process
     * @param filter filter to apply
     * @return filtered image
     */
    public static Image filterImage(Image image, ImageFilter filter) {
        if (image instanceof MultiResolutionImage)
            return mapResolutionVariants(image, variant -> applyFilter(variant, filter));
        else
            return applyFilter(image, filter);
    }

    private static Image applyFilter(Image image, ImageFilter filter) {
        ImageProducer inputProducer = new FilteredImageSource(image.getSource(),
                filter);
        Image imageFilter = Toolkit.getDefaultToolkit().createImage(
                inputProducer);
        // Waits for the filtered image, since images from the Toolkit are produced lazily.
        waitForImageLoad(imageFilter);
        return imageFilter;
    }

    /**
     * Applies a mapping function on all resolution variants of the given image.
     * If the image is a <code>MultiResolutionImage</code>, the function is
     * applied on all resolution variants and a new multi resolution image is
     * returned. Otherwise, the function is applied on the image itself and
     * the result is returned.
     * @param image image to process
     * @param function map function to apply
     * @return mapped image (variants)
     */
    public static Image mapResolutionVariants(Image image, Function<Image, Image> function) {
        if (image instanceof MultiResolutionImage) {
            List<Image> mapped = ((MultiResolutionImage) image)
                    .getResolutionVariants().stream()
                    .map(function)
                    .collect(Collectors.toList());
            // Variants keep their order, so the first mapped variant stays the base image.
            return new BaseMultiResolutionImage(
                    mapped.toArray(new Image[mapped.size()]));
        } else
            return function.apply(image);
    }
}

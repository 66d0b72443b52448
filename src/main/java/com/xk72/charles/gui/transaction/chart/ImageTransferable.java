/*
 * Wraps one image for the clipboard and offers only the standard image flavor.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

class ImageTransferable implements Transferable {

    /**
     * The same array is returned to every caller of getTransferDataFlavors.
     */
    private static final DataFlavor[] flavors = new DataFlavor[] {
            DataFlavor.imageFlavor
    };

    private final Image image;

    public ImageTransferable(Image image) {
        this.image = image;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if(this.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            return image;
        }
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
        // Only the Java image flavor is accepted; any other flavor, including null, returns false.
        return DataFlavor.imageFlavor.equals(dataFlavor);
    }

}

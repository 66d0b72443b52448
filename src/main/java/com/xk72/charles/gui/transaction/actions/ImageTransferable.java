/*
 * Offers raw image bytes to the clipboard or drag and drop as a single image flavor. The bytes are
 * decoded into an Image only when getTransferData is called, and that call blocks until the image
 * has loaded or ten seconds have passed.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.lib.ImageLoadObserver;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

class ImageTransferable
  implements Transferable
{
  private final byte[] imageData;
  
  public ImageTransferable(byte[] imageData)
  {
    this.imageData = imageData;
  }
  
  public Object getTransferData(DataFlavor flavor)
  {
    Image image = Toolkit.getDefaultToolkit().createImage(this.imageData);
    ImageLoadObserver observer = new ImageLoadObserver();
    // prepareImage returns true when the image is already fully prepared, so the wait is skipped.
    // The -1, -1 arguments ask for the image's own size.
    if (!Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, observer)) {
      // wait up to ten seconds for the image to finish loading
      synchronized (observer)
      {
        // The check runs under the observer's lock, so a load that has already finished does not
        // cause a full ten-second wait.
        if (!observer.isLoaded()) {
          try {
            observer.wait(10000L);
          } catch (InterruptedException localInterruptedException) {}
        }
      }
    }
    // After a timeout or an interrupt the image is returned anyway, even if it has not fully
    // loaded. The requested flavor is never checked.
    return image;
  }
  
  public DataFlavor[] getTransferDataFlavors()
  {
    DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = DataFlavor.imageFlavor;
    return flavors;
  }
  
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return flavor.equals(DataFlavor.imageFlavor);
  }
}

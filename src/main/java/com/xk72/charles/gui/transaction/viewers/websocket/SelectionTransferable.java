/*
 * Holds one string captured when the transfer is created and offers it only as the string flavor.
 * A request for any other flavor throws UnsupportedFlavorException.
 */
package com.xk72.charles.gui.transaction.viewers.websocket;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.TransferHandler;

/**
 * The selected text of a panel, offered as a string.
 */
class SelectionTransferable implements Transferable {
   final TransferHandler handler;
   private final String text;

   SelectionTransferable(TransferHandler handler, String text) {
      this.handler = handler;
      this.text = text;
   }

   public DataFlavor[] getTransferDataFlavors() {
      // A new array is returned on each call, so a caller that changes it does not change the
      // flavors offered.
      return new DataFlavor[] { DataFlavor.stringFlavor };
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.stringFlavor.equals(flavor);
   }

   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      if (!isDataFlavorSupported(flavor)) {
         throw new UnsupportedFlavorException(flavor);
      }
      return text;
   }
}

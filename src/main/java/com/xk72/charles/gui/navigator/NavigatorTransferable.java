/*
 * Transferable that always offers the transaction flavor first, then every flavor of a wrapped
 * Transferable. A request for the transaction flavor returns the list given at construction, and
 * any other request goes to the wrapped one. With a null delegate, only transactions are offered.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Carries the dragged or copied transactions, plus whatever the wrapped handler exported (may be
 * null).
 */
class NavigatorTransferable implements Transferable {
   final NavigatorTransferHandler handler;
   private final Transferable delegate;
   private final List<Transaction> transactions;

   NavigatorTransferable(NavigatorTransferHandler handler, Transferable delegate, List<Transaction> transactions) {
      this.handler = handler;
      this.delegate = delegate;
      this.transactions = transactions;
   }

   @Override
   public DataFlavor[] getTransferDataFlavors() {
      // The transaction flavor goes first in the list, so receivers that take the first flavor
      // they accept get the transactions.
      List<DataFlavor> flavors = new ArrayList<DataFlavor>();
      flavors.add(NavigatorTransferHandler.TRANSACTION_FLAVOR);
      if (delegate != null) {
         flavors.addAll(Arrays.asList(delegate.getTransferDataFlavors()));
      }
      return flavors.toArray(new DataFlavor[flavors.size()]);
   }

   @Override
   public boolean isDataFlavorSupported(DataFlavor flavor) {
      if (NavigatorTransferHandler.TRANSACTION_FLAVOR.equals(flavor)) {
         return true;
      }
      return delegate != null && delegate.isDataFlavorSupported(flavor);
   }

   @Override
   public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (NavigatorTransferHandler.TRANSACTION_FLAVOR.equals(flavor)) {
         // The stored list itself is returned, so a receiver that changes it changes what this
         // object holds.
         return transactions;
      }
      if (delegate != null) {
         return delegate.getTransferData(flavor);
      }
      // Reached only when there is no delegate and the flavor is not the transaction flavor; with
      // a delegate, the delegate decides what to do with an unsupported flavor.
      throw new UnsupportedFlavorException(flavor);
   }
}

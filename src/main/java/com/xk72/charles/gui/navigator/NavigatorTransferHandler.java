/*
 * Handles drag, drop and clipboard transfers of transactions between navigator components, leaving
 * any other data to a wrapped TransferHandler. Exports bundle the delegate's own data with the
 * exportable transactions selected in the component's Navigator. Imports add clones of dropped
 * transactions to this handler's session. After a MOVE, exportDone removes the transferred
 * originals.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler that supports copying and moving transactions, delegating
 * other data to a wrapped handler.
 */
public class NavigatorTransferHandler extends TransferHandler {
   private static final Logger LOG = Logger.getLogger(NavigatorTransferHandler.class.getName());
   static final DataFlavor TRANSACTION_FLAVOR = new DataFlavor(Transaction.class, "Transaction");
   private final TransferHandler delegate;
   private final Session session;

   public NavigatorTransferHandler(TransferHandler delegate, Session session) {
      this.delegate = delegate;
      this.session = session;
   }

   public boolean canImport(TransferSupport support) {
      // Transactions are always accepted; for anything else, the delegate decides if there is one.
      if (support.isDataFlavorSupported(TRANSACTION_FLAVOR)) {
         return true;
      } else if (delegate != null && delegate.canImport(support)) {
         return true;
      }
      return false;
   }

   protected Transferable createTransferable(JComponent c) {
      Transferable td;
      if (delegate != null && (delegate.getSourceActions(c) & COPY) != 0) {
         // A private local clipboard captures the delegate's export without touching the system
         // clipboard.
         Clipboard clipboard = new Clipboard("dummy");

         delegate.exportToClipboard(c, clipboard, COPY);

         // This yields null if the delegate exported nothing.
         td = clipboard.getContents(null);
      } else {
         td = null;
      }

      List<Transaction> transactions = getTransactions(c);

      return new NavigatorTransferable(this, td, transactions);
   }

   protected void exportDone(JComponent c, Transferable data, int action) {
      // Only a MOVE deletes the originals; a COPY leaves them. If the list cannot be read, the
      // error is logged and nothing is removed.
      if (action == MOVE) {
         try {
            List<Transaction> transactions = (List<Transaction>)data.getTransferData(TRANSACTION_FLAVOR);
            for (Transaction transaction : transactions) {
               transaction.remove();
            }
         } catch (UnsupportedFlavorException e) {
            LOG.log(Level.WARNING, "Error exporting transaction data", e);
         } catch (IOException e) {
            LOG.log(Level.WARNING, "Error exporting transaction data", e);
         }
      }
   }

   private List<Transaction> getTransactions(JComponent c) {
      Navigator nav = Navigator.getNavigator(c);
      if (nav != null) {
         // The selection is cast to ModelNode, so this handler needs a navigator of model nodes;
         // collectAll gathers their transactions.
         ModelNode[] selection = (ModelNode[])nav.getSelectedNodes();
         if (selection != null) {
            TransactionCollector tc = new TransactionCollector();
            tc.collectAll(selection);
            List<Transaction> transactions = tc.getTransactions();
            Iterator<Transaction> it = transactions.iterator();
            // Transactions in other states are removed through the iterator, so the list shrinks
            // in place.
            while (it.hasNext()) {
               Transaction tx = it.next();
               if (!isExportable(tx)) {
                  it.remove();
               }
            }
            return transactions;
         }
      }
      // No navigator or no selection yields an empty list instead of null.
      return Collections.emptyList();
   }

   public int getSourceActions(JComponent c) {
      // Both copy and move are offered for every component.
      return COPY_OR_MOVE;
   }

   public boolean importData(TransferSupport support) {
      try {
         if (!support.isDataFlavorSupported(TRANSACTION_FLAVOR)) {
            // Non-transaction data goes to the delegate; without a delegate, it is refused.
            return delegate != null && delegate.importData(support);
         }
         Transferable t = support.getTransferable();
         List<Transaction> transactions = (List<Transaction>)t.getTransferData(TRANSACTION_FLAVOR);
         for (Transaction transaction : transactions) {
            // Each transaction is cloned before it is added, so this session holds objects
            // separate from the source's originals, which a MOVE export then removes.
            Transaction cloned = (Transaction)transaction.clone();
            session.addTransaction(cloned);
         }
         return true;
      } catch (UnsupportedFlavorException e) {
         LOG.log(Level.WARNING, "Error importing transaction data", e);
         return false;
      } catch (IOException e) {
         LOG.log(Level.WARNING, "Error importing transaction data", e);
         return false;
      }
   }

   private boolean isExportable(Transaction t) {
      // only COMPLETE, EXCEPTION or BLOCKED transactions can be copied
      switch (t.getStatus()) {
         case COMPLETE:
         case EXCEPTION:
         case BLOCKED:
            return true;
         default:
            return false;
      }
   }
}

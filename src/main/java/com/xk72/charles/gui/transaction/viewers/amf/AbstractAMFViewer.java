/*
 * Base for viewers of AMF payloads: it reports the AMF content type and accepts a side only when
 * its header text is exactly "application/x-amf" or "application/x-amf3-object".
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;

public abstract class AbstractAMFViewer extends AbstractScrollPaneTransactionViewer {
    @Override
    public TransactionViewer.ViewerContentType getContentType() {
        return TransactionViewer.ViewerContentType.AMF;
    }

    @Override
    public boolean canView(Transaction trans, int side) {
        // Check the content type
        String contentType = AbstractTransactionViewer.getHeaderText(trans, side);
        // The comparison is exact and case-sensitive, so a value with extra parameters is
        // rejected, as is null.
        return (contentType != null) && (contentType.equals("application/x-amf") || contentType.equals("application/x-amf3-object"));
    }
}

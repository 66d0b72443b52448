/*
 * Toggles the viewer content type for a transaction's request or response body, held as a
 * transaction property. Invoking it with a type not currently set stores a new config for that
 * type. Invoking it when that type is already set stores null instead. Bit 1 of mode selects the
 * request side; otherwise the response side is used.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SimpleViewAsTypeAction extends AbstractAction {
    private final TransactionHolder holder;
    /**
     * Bit flags; only bit 1 is read here, and it means the request side.
     */
    private final int mode;
    private final ViewerContentType contentType;

    public SimpleViewAsTypeAction(TransactionHolder holder, int mode, ViewerContentType contentType) {
        super(contentType.getDisplayName());
        this.holder = holder;
        this.mode = mode;
        this.contentType = contentType;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Transaction transaction = holder.getTransaction();
        if(transaction != null) {
            ViewerContentTypeConfig config;
            if((mode & 1) != 0)
                config = (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY");
            else
                config = (ViewerContentTypeConfig)transaction.getProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY");
            // No config or a different type installs a fresh config for contentType; the same type
            // again clears it, so repeated clicks alternate.
            if(config == null || config.getType() != contentType)
                config = new ViewerContentTypeConfig(contentType, null, false, null);
            else
                config = null;
            if((mode & 1) != 0)
                transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
            else
                transaction.putProperty("com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY", config, true);
        }
    }
}

/*
 * Adds an editable copy of a transaction under its nearest Path ancestor, marked for selection.
 * First, a response-only transaction is cloned with its response copied into the request side. A
 * CONNECT transaction is then replaced by a new GET built from its URL.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.session.actions.AbstractComposeAction;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class TransactionComposeAction extends AbstractAction {
    private final Transaction transaction;

    public TransactionComposeAction(Transaction transaction) {
        super("Compose");
        this.transaction = transaction;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if(transaction != null) {
            Transaction composed = transaction;
            ModelNode parent;
            // Climbs parents until the first Path; the new transaction is added there.
            for(parent = composed.getParent(); !(parent instanceof Path); parent = parent.getParent());
            if(composed.getRequestHeader() == null && composed.getRequestBodyStream() == null && composed.getResponseHeader() != null && composed.getResponseBodyStream() != null) {
                // The setters run on the clone, not on the transaction the user picked.
                composed = (Transaction)composed.clone();
                composed.setRequestHeader(composed.getResponseHeader());
                composed.setRequestBody(composed.getResponseBody());
                composed.setRequestBodyDecoded(composed.isResponseBodyDecoded());
            }
            if("CONNECT".equals(composed.getMethod())) {
                composed = AbstractComposeAction.buildTransaction(composed.toURL(), "GET", null, composed.getProtocolVersion());
                // A tunnel recorded as "socket" becomes https. When its port equals the https
                // default, that port moves to the actual port and the URL port becomes -1 so it
                // reads as the default.
                if("socket".equals(composed.getProtocol())) {
                    composed.setProtocol("https");
                    try {
                        int httpsPort = HttpUtils.getDefaultPort("https");
                        if(httpsPort == composed.getPort()) {
                            composed.setActualPort(httpsPort);
                            composed.setPort(-1);
                        }
                    } catch(HttpUtils.UnsupportedProtocolException ignored) { }
                }
            }
            EditableTransaction editable = new EditableTransaction(composed);
            // Flags the new node for selection once it is added.
            editable.putProperty("Select", Boolean.TRUE);
            parent.addChild(editable);
        }
    }
}

package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditorPane;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

/**
 * Request-only pane. responseViewer stays null, which the base class allows.
 */
public class RequestBreakpointViewPanel extends BreakpointsTabPane {
    public RequestBreakpointViewPanel(NodeSelector parent) {
        super(parent);
        // reqViewers.get(0) throws if createEditors(true) returns an empty list.
        List<TransactionViewer> reqViewers = TransactionViewerFactory.createEditors(true);
        requestViewer = new TransactionEditorPane(
                reqViewers,
                TransactionViewerFactory.createRequestEditors(),
                reqViewers.get(0), true
        );
        tabbedPane.add(requestViewer.getView(), "Edit " + requestViewer.getTitle());
    }
}

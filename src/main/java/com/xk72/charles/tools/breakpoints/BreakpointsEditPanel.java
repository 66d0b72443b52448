/*
 * Builds the breakpoint editing tabs: a request editor pane and a compact response edit panel,
 * each added to the inherited tabbedPane with its title.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.TransactionEditPanel;
import com.xk72.charles.gui.transaction.TransactionEditorPane;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;

import java.util.List;

public class BreakpointsEditPanel extends BreakpointsTabPane {

    public BreakpointsEditPanel(NodeSelector nodeSelector) {
        super(nodeSelector);

        requestViewer = new TransactionEditorPane(TransactionViewerFactory.createRequestViewers(), TransactionViewerFactory.createResponseViewers(), true);
        List compactEditors = TransactionViewerFactory.createCompactEditors();
        // The compact editor list is fetched once so that its first element is both in the list
        // and the panel's starting viewer; get(0) throws if the factory returns an empty list.
        responseViewer = new TransactionEditPanel(compactEditors, TransactionViewerFactory.createCompactRequestEditors(), (TransactionViewer) compactEditors.get(0), true);
        tabbedPane.add(requestViewer.getView(), requestViewer.getTitle());
        tabbedPane.add(responseViewer.getView(), "Edit " + responseViewer.getTitle());
    }
}

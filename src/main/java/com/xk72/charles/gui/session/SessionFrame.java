/*
 * Session window that creates one transaction, compose, path and list viewer and shows a selected
 * node in the viewer that accepts it. A multiple selection always goes to the list viewer, and
 * search hits are also shown in the transaction viewer.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.frames.ComposeFrame;
import com.xk72.charles.gui.transaction.frames.ListViewFrame;
import com.xk72.charles.gui.transaction.frames.PathViewFrame;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.gui.transaction.frames.ViewFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.io.File;

/**
 * Session window for recorded and loaded sessions, routing selected nodes to the transaction,
 * compose, path or list viewers.
 */
public class SessionFrame extends AbstractSessionFrame {

    /**
     * Numbers unsaved sessions "Session 1", "Session 2", and so on; shared by all frames.
     */
    private static int sessionCount = 1;

    private TransactionViewFrame transactionViewer;
    private ComposeFrame composeViewer;
    private PathViewFrame pathViewer;
    private ListViewFrame listViewer;

    public SessionFrame(Session session, File file) {
        super(session, file);
    }

    public SessionFrame(Session session) {
        // The post-increment gives the first untitled frame "Session 1" and then leaves the
        // counter at 2.
        super(session, "Session " + sessionCount++);
    }

    @Override
    public void select(ModelNodeHit hit) {
        // The base class handles the hit first, and then the transaction viewer shows where the
        // hit falls.
        super.select(hit);
        transactionViewer.showHit(hit);
    }

    @Override
    protected void init() {
        // The viewers are created before super.init(), so they are not null if the base
        // initialisation routes a node to viewModelNode.
        transactionViewer = new TransactionViewFrame(this);
        composeViewer = new ComposeFrame(this);
        pathViewer = new PathViewFrame(this);
        listViewer = new ListViewFrame(this);
        super.init();
    }

    @Override
    protected void viewModelNode(ModelNode node) {
        // Nodes that no viewer accepts leave the current view panel unchanged.
        ViewFrame viewer = null;
        // The order decides ties: a node that both the compose and transaction viewers accept goes
        // to compose, and the path viewer is asked last.
        if (composeViewer.accepts(node)) {
            viewer = composeViewer;
        } else if (transactionViewer.accepts(node)) {
            viewer = transactionViewer;
        } else if (pathViewer.accepts(node)) {
            viewer = pathViewer;
        }
        if (viewer != null) {
            viewer.show(node);
            setCurrentViewPanel(viewer);
        }
    }

    @Override
    protected void viewModelNodes(ModelNode[] nodes) {
        // A multiple selection always replaces the current view panel with the list viewer.
        listViewer.show(nodes);
        setCurrentViewPanel(listViewer);
    }
}

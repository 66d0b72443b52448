/*
 * Opens the shared find dialog scoped to the URL of a Transaction or Path node, then shows and
 * focuses it; for any other node the dialog keeps whatever scope it already had.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * Opens the session's find dialog scoped to the URL of the given host, path or transaction.
 */
public class FindInNodesAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.session.actions.FindInNodesAction");

    private final AdvancedFindDialog findDialog;
    /**
     * The node whose URL scopes the search; a null node or one of another type leaves the scope
     * unchanged.
     */
    private final ModelNode node;

    public FindInNodesAction(AdvancedFindDialog findDialog, ModelNode node) {
        super("Find in…");
        this.findDialog = findDialog;
        this.node = node;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // If the URL cannot be built, the failure is only logged and the dialog still opens with
        // its previous scope.
        try {
            if (node instanceof Transaction) {
                findDialog.setPath(((Transaction) node).toURL().toString());
            } else if (node instanceof Path) {
                findDialog.setPath(((Path) node).toURL().toString());
            }
        } catch (MalformedURLException ex) {
            logger.log(Level.WARNING, "Failed to scope find to " + node, ex);
        }
        findDialog.setVisible(true);
        findDialog.requestFocus();
    }
}

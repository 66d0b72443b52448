/*
 * Tree panel for session model nodes that allows discontiguous selection, hides the root while
 * showing expand handles on the top level, and draws rows with a session cell renderer. An
 * expansion listener is added for automatic expanding.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.navigator.NavigatorTreePanel;
import com.xk72.charles.gui.navigator.NavigatorTreeSource;
import com.xk72.charles.model.ModelNode;

import java.util.regex.Pattern;

import javax.swing.tree.TreeSelectionModel;

public class SessionTree extends NavigatorTreePanel<ModelNode> {
    public SessionTree(NavigatorTreeSource<ModelNode> delegate) {
        super(delegate, ModelNode.class);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.setCellRenderer(new SessionTreeCellRenderer());

        tree.addTreeExpansionListener(new AutoExpandTreeListener());
    }

    @Override
    public boolean matchesText(String search, ModelNode node) {
        // Any text search matches any node here, and the pattern search below behaves the same
        // way.
        return true;
    }

    @Override
    public boolean matchesPattern(Pattern p, ModelNode node) {
        return true;
    }
}

package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.ModelNodeIconResolver;
import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.IconLoader;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class BreakpointsTreeCellRenderer extends CharlesTreeCellRenderer {
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Only leaf nodes are rendered as hits. Their user object is cast to BreakpointHit without
        // a check.
        if (leaf) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            BreakpointHit hit = (BreakpointHit) node.getUserObject();
            String iconName = null;
            // A pending hit shows an upload icon for a request and a download icon otherwise. A
            // released hit uses its transaction's icon.
            if (!hit.isReleased()) {
                if (hit.getType() == BreakpointHit.REQUEST_TYPE) {
                    iconName = "breakpoint_upload";
                } else {
                    iconName = "breakpoint_download";
                }
            } else {
                iconName = ModelNodeIconResolver.getTransactionIcon(hit.getTransaction());
            }
            // With no icon name, the icon set by super stays.
            if (iconName != null) {
                setIcon(IconLoader.loadIcon(iconName, tree));
            }
            // If there is no transaction, the text from super stays, and the tooltip falls back to
            // "Unknown".
            if (hit.getTransaction() != null) {
                setText(hit.getTransaction().toString());
            }
            setToolTipText(hit.toString());
        }

        return this;
    }
}

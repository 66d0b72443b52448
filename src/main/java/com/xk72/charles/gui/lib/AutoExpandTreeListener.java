/*
 * Tree expansion listener that, whenever a node is expanded and has exactly one child, expands
 * that child as well.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/*
 * Automatically expands paths having a single child.
 * 
 */
public class AutoExpandTreeListener implements TreeExpansionListener
{

	@Override
	public void treeExpanded(TreeExpansionEvent event)
	{
		TreePath path=event.getPath();
		Object node=path.getLastPathComponent();
		JTree tree=(JTree) event.getSource();
		TreeModel mod=tree.getModel();
		if (mod.getChildCount(node)==1)
		{
			// Expanding the child can trigger this listener again for it, so a chain of
			// single-child nodes opens in one step.
			tree.expandPath(path.pathByAddingChild(mod.getChild(node,0)));
		}
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event)
	{
		// no-op
	}

}

/*
 * Tree-table viewer for protobuf bodies. buildViewer wraps a new ProtobufTreeModel in a tree
 * table, and configureTable sets listeners, the renderer, table options and root visibility. The
 * diff viewer subclass reuses configureTable for both of its tables.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.util.EnumSet;

public class ProtocolBuffersTreeBodyViewer extends AbstractProtocolBuffersViewer {

	public ProtocolBuffersTreeBodyViewer() {
	}

	@Override
	public String getTitle() {
		return "Protobuf";
	}

	@Override
	public int getPriority() {
		return 120;
	}

	@Override
	protected ViewerContent buildViewer(DescriptorResult result, final Transaction transaction) {
		ProtobufTreeModel model = new ProtobufTreeModel(result);
		return new ViewerContent(createTreeTable(model, transaction));
	}

	protected JTreeTable createTreeTable(ProtobufTreeModel model, final Transaction transaction) {
		final JTreeTable treeTable = new ProtocolBuffersTreeBodyViewer$1(this, model);
		configureTable(treeTable, model, transaction);
		return treeTable;
	}

	protected void configureTable(final JTreeTable treeTable, ProtobufTreeModel model, final Transaction transaction) {
		treeTable.getTree().addTreeExpansionListener(new AutoExpandTreeListener());

		// The popup listener also ignores double clicks while it has the menu flagged as visible.
		treeTable.addMouseListener(new TreeTablePopupMouseListener(createPopupMenu(transaction)));

		treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
		TableUtils.configureTable(treeTable, EnumSet.noneOf(TableUtils.TableOptions.class));

		// A DelimitedMessageList root is hidden so that each message appears at the top level; any
		// other root is shown and its first row expanded.
		final boolean rootVisible = model.getRoot() instanceof DelimitedMessageList ? false : true;
		treeTable.getTree().setRootVisible(rootVisible);
		if (rootVisible)
			treeTable.getTree().expandRow(0);
	}

	/**
	 * Called once for each configured table, so each table gets its own menu bound to the given
	 * transaction.
	 */
	public TransactionViewerPopupMenu createPopupMenu(final Transaction transaction) {
		return new TransactionViewerPopupMenu(transaction);
	}

}

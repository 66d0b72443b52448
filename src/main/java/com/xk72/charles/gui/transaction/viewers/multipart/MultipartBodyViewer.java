/*
 * Builds a tree-table view of a multipart request or response body. The message's body stream is
 * parsed with the Content-Type from its header fields and wrapped in a MultipartTreeModel. canView
 * limits the viewer to messages whose headers mark them multipart and that have a body. A parse
 * failure produces a plain label instead of a table.
 */
package com.xk72.charles.gui.transaction.viewers.multipart;

import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.io.IOException;
import java.io.InputStream;

/**
 * A TransactionViewer that presents a Multipart request or response body.
 */
public class MultipartBodyViewer extends AbstractScrollPaneTransactionViewer {

	/**
	 * Each createContent call replaces this, so it refers to the most recently built table.
	 */
	protected JTreeTable treeTable;

	@Override
	public ViewerContentType getContentType() {
		return ViewerContentType.MULTIPART;
	}

	@Override
	public String getTitle() { return "Multipart"; }

	@Override
	public ViewerContent createContent(Transaction tx, int messagePart) {
		Fields fields = AbstractTransactionViewer.getFields(tx, messagePart);
		InputStream bodyStream = getBodyStream(tx, messagePart);
		String contentType = ContentTypes.getContentType(fields);

		MultipartTreeModel treeModel;
		try {
			MultipartBody body = new MultipartBody(bodyStream, contentType);
			treeModel = new MultipartTreeModel(body);
		} catch (IOException e) {
			return createLabelContent("Failed to decode Multipart body");
		}

		treeTable = new JTreeTable(treeModel) {
			@Override
			public void doLayout() {
				TableUtils.packColumn(this, 0, 5);
				TableUtils.packColumn(this, 1, 5);
				TableUtils.packColumn(this, 2, 5);
				TableUtils.fillColumn(this, 3);
				super.doLayout();
			}
		};

		// The root is the MultipartBody itself, so hiding it lists the parts at the top level.
		// Expand handles appear only when some part has children.
		treeTable.getTree().setRootVisible(false);
		treeTable.getTree().setShowsRootHandles(treeModel.hasNestedParts());

		treeTable.addMouseListener(new DoubleClickDetailListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());

		this.setContent(treeTable);
		return new ViewerContent(treeTable, null, treeTable.getTableHeader());
	}

	@Override
	public boolean canView(Transaction tx, int messagePart) {
		Fields header = AbstractTransactionViewer.getFields(tx, messagePart);
		return header != null && MultipartBody.isMultipart(header) && hasBody(tx, messagePart);
	}
}

/*
 * Text viewer that shows the difference between a transaction and the transaction stored in its
 * Transaction.Diff property. Both bodies are parsed, printed in protobuf text format and split
 * into lines. A SequenceDiff of those lines is then shown in a DiffPanel hosted by this viewer's
 * panel.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.diff.DiffPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DiffProtobufTextViewer extends ProtobufTextViewer {
	private final JPanel panel;

	private final DiffPanel differ = new DiffPanel();

	public DiffProtobufTextViewer() {
		super();
		panel = new JPanel(new BorderLayout());
	}

	@Override
	public boolean canView(Transaction transaction, int context) {
		Transaction diff = (Transaction) transaction.getProperty("Transaction.Diff");
		// Both the compared transaction and this one must pass the inherited viewability check.
		return diff != null && super.canView(diff, context) && super.canView(transaction, context);
	}

	@Override
	public ViewerContent createContent(Transaction transaction, int nodePath) {
		try {
			Transaction diff = (Transaction) transaction.getProperty("Transaction.Diff");

			DescriptorResult descriptorResult = parseMessage(transaction, nodePath, loadContent(transaction, nodePath));
			// If either side yields no parse result, no content is produced.
			if (descriptorResult == null)
				return null;
			DescriptorResult diffDescriptorResult = parseMessage(diff, nodePath, loadContent(diff, nodePath));
			if (diffDescriptorResult == null)
				return null;

			String[] baseLines = formatMessages(descriptorResult.getMessages()).split("\n");
			String[] diffLines = formatMessages(diffDescriptorResult.getMessages()).split("\n");
			// The diff works on whole lines, so a changed field shows up as a changed line.
			List changes = new org.galrovia.SequenceDiff<>(baseLines, diffLines).getChanges();
			differ.showDiff(baseLines, diffLines, changes);

			// The same DiffPanel component is returned on every call, and clear resets it.
			return new ViewerContent(differ.getComponent());
		}
		catch (Exception e) {
			return createErrorView(transaction, nodePath, e);
		}
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	protected void showResult(Transaction transaction, int nodePath, ViewerContent content) {
		panel.removeAll();
		if (content != null)
			panel.add(content.getMainView(), BorderLayout.CENTER);
	}

	@Override
	public void clear() {
		super.clear();
		differ.clear();
		panel.removeAll();
	}
}

/*
 * Shows an EditableTransaction in a single Compose tab holding a transaction editor and Cancel,
 * Revert and Execute buttons. Each button is handled by a listener class that reads the frame's
 * current value. Loading passes the wrapped transaction to the editor, and closing is allowed only
 * when the editor also agrees. Descendant model changes are ignored here, while other model events
 * still schedule a refresh through ModelTrackingFrame.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.EditorPane;
import com.xk72.charles.gui.transaction.TransactionEditorPane;
import com.xk72.charles.gui.transaction.TransactionViewerFactory;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelEvent;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComposeFrame extends AbstractTabbedModelViewFrame {

	final EditorPane transactionEditor;
	private final JPanel composePanel;

	public ComposeFrame(NodeSelector session) {
		super(session);

		// The first of these editors becomes the default response viewer, so the list must not be
		// empty.
		List responseViewers = TransactionViewerFactory.createEditors(false);
		this.transactionEditor = new TransactionEditorPane(responseViewers,
				TransactionViewerFactory.createRequestEditors(), (TransactionViewer) responseViewers.get(0), true);

		composePanel = new JPanel(FormUtils.createFormLayout());
		composePanel.add(transactionEditor.getView(), "push, grow");

		JPanel buttonPanel = new JPanel(new MigLayout("center,ins 0","[]","[]"));
		JButton removeButton = new JButton("Cancel");
		JButton revertButton = new JButton("Revert");
		JButton executeButton = new JButton("Execute");
		buttonPanel.add(removeButton, "tag cancel, split");
		buttonPanel.add(revertButton, "tag cancel");
		buttonPanel.add(executeButton, "tag finish");
		composePanel.add(buttonPanel);

		// None of the base class's overview, summary or chart tabs are added, so this is the
		// frame's only tab.
		tabbedPane.add(composePanel, "Compose");
		removeButton.addActionListener(new RemoveTransactionListener(this));
		revertButton.addActionListener(new RevertTransactionListener(this));
		executeButton.addActionListener(new ExecuteTransactionListener(this));

		// Lets the Execute button serve as the root pane's default button.
		executeButton.setDefaultCapable(true);
	}

	@Override
	public boolean accepts(Object o) {
		return o instanceof EditableTransaction;
	}

	/**
	 * No entries are added to the view menu for this frame.
	 */
	@Override
	protected void addMenuItems(ViewMenu menu) {
	}

	@Override
	protected void loadContent(Object newValue) {
		EditableTransaction et = (EditableTransaction)newValue;
		transactionEditor.showTransaction(et.getTransaction(), 1);
	}

	@Override
	public boolean canClose() {
		if (!super.canClose())
			return false;
		else
			return transactionEditor.canClose();
	}

	@Override
	public void reset() {
		super.reset();
		transactionEditor.reset();
	}

	/**
	 * Empty override: descendant changes do not schedule a refresh here, unlike the other model
	 * events inherited from ModelTrackingFrame.
	 */
	@Override
	public void modelDescendantChanged(ModelEvent e) {
	}
}

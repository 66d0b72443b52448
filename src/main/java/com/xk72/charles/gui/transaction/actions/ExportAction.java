/*
 * Exports the transactions found under the selected nodes. The format and file are passed in
 * through doExport, and the collected transactions are handed to the exporter as a session.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.export.SessionWriter;
import com.xk72.charles.gui.session.actions.AbstractExportAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.IOException;

public class ExportAction extends AbstractExportAction {
	private final ModelNode[] nodes;

	public ExportAction(ModelNode[] nodes) {
		super("Export Session…");
		this.nodes = nodes;
	}

	public ExportAction(ModelNode node) {
		this(new ModelNode[] { node });
	}

	public void doExport(SessionExporter exporter, File file) throws IOException {
		TransactionCollector collector = new TransactionCollector();
		collector.collectAll(nodes);
		// Every export format offered is a SessionWriter.
		((SessionWriter) exporter).writeSession(collector, file);
	}

	@Override
	protected String defaultFilename() {
		return "Untitled";
	}

}

/*
 * Shows a save dialog that offers eight export formats and leaves the writing to subclasses.
 * actionPerformed builds one filter per format and registers them on a chooser, with the Charles
 * session file filter preselected. It passes the same filter instances to ExportChooserCallback,
 * which matches the chosen filter by identity to pick an exporter and then calls doExport.
 * Subclasses supply the data to export through doExport and the suggested file name through
 * defaultFilename.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CompositeFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public abstract class AbstractExportAction extends AbstractAction
{
	public AbstractExportAction()
	{
	}

	public AbstractExportAction(String title)
	{
		super(title);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// New filter objects are made on each invocation, and the callback compares them by
		// reference, so the instances given to the chooser and to the callback must be the same
		// ones.
		final CompositeFileFilter chlsFilter = new CompositeFileFilter("chls", "Charles Session File");
		final CompositeFileFilter csvFilter = new CompositeFileFilter("csv", "Comma Separated File");
		final CompositeFileFilter traceFilter = new CompositeFileFilter("trace", "HTTP Trace File");
		final CompositeFileFilter xmlSummaryFilter = new CompositeFileFilter("chlsx", "XML Summary File");
		// The XML summary and XML session filters share an extension, as do the two JSON filters,
		// so only the filter object chosen tells a summary export from a full session export.
		final CompositeFileFilter xmlSessionFilter = new CompositeFileFilter("chlsx", "XML Session File");
		final CompositeFileFilter jsonSummaryFilter = new CompositeFileFilter("chlsj", "JSON Summary File");
		final CompositeFileFilter jsonSessionFilter = new CompositeFileFilter("chlsj", "JSON Session File");
		final CompositeFileFilter harFilter = new CompositeFileFilter("har", "HTTP Archive");

		JFileChooser fc = FileChooserFactory.createFileChooser();
		// With the accept-all filter removed, the chooser offers only these formats, and a filter
		// the callback does not recognise makes it throw IOException.
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(chlsFilter);
		fc.addChoosableFileFilter(csvFilter);
		fc.addChoosableFileFilter(traceFilter);
		fc.addChoosableFileFilter(xmlSummaryFilter);
		fc.addChoosableFileFilter(xmlSessionFilter);
		fc.addChoosableFileFilter(jsonSummaryFilter);
		fc.addChoosableFileFilter(jsonSessionFilter);
		fc.addChoosableFileFilter(harFilter);
		fc.setFileFilter(chlsFilter);

		FileChooserFactory.showSaveDialog(fc, defaultFilename(), new ExportChooserCallback(this, chlsFilter, csvFilter, traceFilter, xmlSummaryFilter, xmlSessionFilter, jsonSummaryFilter, jsonSessionFilter, harFilter));
	}

	public abstract void doExport(SessionExporter sessionExporter, File file) throws IOException;

	protected abstract String defaultFilename();
}

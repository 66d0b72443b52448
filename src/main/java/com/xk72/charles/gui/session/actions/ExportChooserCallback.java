/*
 * Receives the file and filter chosen in the export save dialog and turns the filter into an
 * exporter. scanFile compares the filter with the eight instances handed over by
 * AbstractExportAction and creates the matching exporter. It then passes the exporter and the file
 * to the action's doExport. The other SaveableFile methods either return null, hand the file back
 * unchanged, or do nothing.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.BaseExporter;
import com.xk72.charles.export.CsvExporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonSummaryExporter;
import com.xk72.charles.export.SessionFileExporter;
import com.xk72.charles.export.SessionJsonExporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlSessionExporter;
import com.xk72.charles.export.XmlSummaryExporter;
import com.xk72.charles.gui.lib.SaveableFile;
import com.xk72.charles.lib.CompositeFileFilter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

class ExportChooserCallback implements SaveableFile
{
	final CompositeFileFilter chlsFilter;
	final CompositeFileFilter csvFilter;
	final CompositeFileFilter traceFilter;
	final CompositeFileFilter xmlSummaryFilter;
	final CompositeFileFilter xmlSessionFilter;
	final CompositeFileFilter jsonSummaryFilter;
	final CompositeFileFilter jsonSessionFilter;
	final CompositeFileFilter harFilter;
	final AbstractExportAction exportAction;

	ExportChooserCallback(AbstractExportAction exportAction, CompositeFileFilter chlsFilter, CompositeFileFilter csvFilter, CompositeFileFilter traceFilter, CompositeFileFilter xmlSummaryFilter, CompositeFileFilter xmlSessionFilter, CompositeFileFilter jsonSummaryFilter, CompositeFileFilter jsonSessionFilter, CompositeFileFilter harFilter)
	{
		this.exportAction = exportAction;
		this.chlsFilter = chlsFilter;
		this.csvFilter = csvFilter;
		this.traceFilter = traceFilter;
		this.xmlSummaryFilter = xmlSummaryFilter;
		this.xmlSessionFilter = xmlSessionFilter;
		this.jsonSummaryFilter = jsonSummaryFilter;
		this.jsonSessionFilter = jsonSessionFilter;
		this.harFilter = harFilter;
	}

	@Override
	public File getSelectedFile()
	{
		return null;
	}

	@Override
	public FileFilter getFileFilter()
	{
		return null;
	}

	@Override
	public File resolveFile(File file)
	{
		// The file is used exactly as given, and no extension is added here.
		return file;
	}

	@Override
	public void onFileSelected(File file, FileFilter fileFilter)
	{
	}

	@Override
	public void scanFile(File file, FileFilter fileFilter) throws IOException
	{
		BaseExporter ex;
		// Matching is by reference, not by extension or description. The two chlsx filters share
		// an extension, as do the two chlsj filters, so comparing extensions could not tell
		// summary and session exports apart.
		if (fileFilter == chlsFilter)
		{
			ex = new SessionFileExporter();
		}
		else if (fileFilter == csvFilter)
		{
			ex = new CsvExporter();
		}
		else if (fileFilter == traceFilter)
		{
			ex = new TraceExporter();
		}
		else if (fileFilter == xmlSummaryFilter)
		{
			ex = new XmlSummaryExporter();
		}
		else if (fileFilter == xmlSessionFilter)
		{
			ex = new XmlSessionExporter();
		}
		else if (fileFilter == jsonSummaryFilter)
		{
			ex = new JsonSummaryExporter();
		}
		else if (fileFilter == jsonSessionFilter)
		{
			ex = new SessionJsonExporter();
		}
		else if (fileFilter == harFilter)
		{
			ex = new HarExporter();
		}
		else
		{
			// A filter that is not one of the eight, including null, ends the export with an
			// IOException that names it.
			throw new IOException("Unknown export type: " + fileFilter);
		}
		// Exceptions from doExport, such as a failed write, propagate to the caller of scanFile.
		exportAction.doExport(ex, file);
	}
}

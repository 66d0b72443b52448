/*
 * Export action bound to one session: the exporter chosen in the save dialog writes that session
 * to the selected file. The suggested file name is the one given at construction.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.SessionExporter;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public class ExportSessionAction extends AbstractExportAction
{
	private final Session session;
	private final String defaultFileName;

	public ExportSessionAction(Session session, String defaultFileName)
	{
		this.session = session;
		this.defaultFileName = defaultFileName;
	}

	@Override
	public void doExport(SessionExporter sw, File file) throws IOException
	{
		sw.exportToFile(session, file);
	}

	@Override
	protected String defaultFilename()
	{
		// A null name passed to the constructor makes the suggested name "Untitled".
		if (defaultFileName != null)
		{
			return defaultFileName;
		}
		return "Untitled";
	}
}

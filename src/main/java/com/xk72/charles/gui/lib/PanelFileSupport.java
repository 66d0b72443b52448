/*
 * Connects a savable panel to the save-file flow. The panel's file is offered unless isNew, and
 * the panel approves and records the chosen path.
 */
package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

class PanelFileSupport implements SaveableFile {
	final boolean isNew;
	final SavableJPanel panel;
	
	PanelFileSupport(SavableJPanel panel,boolean isNew) {
		this.panel = panel;
		this.isNew = isNew;
	}

	@Override
	public File getSelectedFile() {
		return isNew ? null : panel.file;
	}

	@Override
	public FileFilter getFileFilter() {
		return null;
	}

	@Override
	public File resolveFile(File path) {
		return panel.approveFile(path);
	}

	@Override
	public void onFileSelected(File path, FileFilter filter) {
		panel.setFile(path);
	}

	@Override
	public void scanFile(File path, FileFilter filter) throws IOException {
		// An IOException from saveToFile propagates before setDirty runs, so a failed save leaves
		// the panel dirty.
		panel.saveToFile(path);
		panel.setDirty(false);
	}
}

package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * Same save behaviour as the frame version, but for panels, and saveToFile may throw IOException.
 */
class PanelFileSupport implements SaveableFile {
	final boolean isNew;
	final SavableJPanel panel;
	
	PanelFileSupport(SavableJPanel panel,boolean isNew) {
		this.panel = panel;
		this.isNew = isNew;
	}

	@Override
	public File getFile() {
		return isNew ? null : panel.file;
	}

	@Override
	public FileFilter getFileFilter() {
		return null;
	}

	@Override
	public File approveFile(File path) {
		return panel.approveFile(path);
	}

	@Override
	public void setFile(File path,FileFilter filter) {
		panel.setFile(path);
	}

	@Override
	public void saveToFile(File path,FileFilter filter) throws IOException {
		// The dirty flag stays set if saving throws.
		panel.saveToFile(path);
		panel.setDirty(false);
	}
}

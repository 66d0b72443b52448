/*
 * Connects a savable internal frame to the save-file flow. It offers the frame's file unless
 * saving as new, lets the frame approve the chosen path, and records that path.
 */
package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class FrameFileSupport implements SaveableFile {
	final boolean newFile;
	final SavableJInternalFrame frame;
	
	FrameFileSupport(SavableJInternalFrame frame,boolean newFile) {
		this.frame = frame;
		this.newFile = newFile;
	}

	@Override
	public File getSelectedFile() {
		return newFile ? null : frame.file;
	}

	@Override
	public FileFilter getFileFilter() {
		return null;
	}

	@Override
	public File resolveFile(File path) {
		return frame.approveFile(path);
	}

	@Override
	public void onFileSelected(File path, FileFilter filter) {
		frame.setFile(path);
	}

	@Override
	public void scanFile(File path, FileFilter filter) {
		// Dirty is cleared only after saveToFile returns, so an exception leaves the frame dirty.
		frame.saveToFile(path);
		frame.setDirty(false);
	}
}

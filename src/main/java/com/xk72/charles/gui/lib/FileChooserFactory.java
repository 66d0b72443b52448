package com.xk72.charles.gui.lib;

import com.renleto.CharlesContext;
import com.xk72.util.StreamUtils;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Hands out the one file chooser the program shares, so every dialog opens in the directory last
 * used, and runs save dialogs for a SaveableFile.
 */
public class FileChooserFactory {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.FileChooserFactory");

	private static JFileChooser sharedChooser;

	/**
	 * The shared chooser, reset to open a single file with no filters, in the directory last used.
	 */
	public static JFileChooser createFileChooser() {
		// The chooser is built once, starting in the configured current directory, and then
		// reused, so later dialogs open wherever the user last browsed.
		if (sharedChooser == null) {
			String directory = CharlesContext.getInstance().getConfiguration().getStartupConfiguration().getCurrentDirectory();
			sharedChooser = new JFileChooser(directory);
		}
		// The chooser is shared, so filters, mode, title and selection left by the previous caller
		// are reset here.
		sharedChooser.resetChoosableFileFilters();
		sharedChooser.setAcceptAllFileFilterUsed(true);
		sharedChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		sharedChooser.setMultiSelectionEnabled(false);
		sharedChooser.setDialogTitle(null);
		sharedChooser.setSelectedFile(null);
		return sharedChooser;
	}

	/**
	 * Null until a chooser has been asked for.
	 */
	public static JFileChooser getSharedChooser() {
		return sharedChooser;
	}

	/**
	 * Asks for a file to save to, starting with the target's file or defaultName, and saves the
	 * target to it. Returns true if the file was saved.
	 */
	public static boolean showSaveDialog(JFileChooser chooser, String defaultName, SaveableFile target) {
		File selected = target.getSelectedFile();
		if (selected != null) {
			chooser.setSelectedFile(selected);
		} else if (defaultName != null) {
			// With no file of its own, the target's default name is placed in the chooser's
			// current directory.
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultName));
		}
		if (target.getFileFilter() != null) {
			chooser.setFileFilter(target.getFileFilter());
		}

		Window parent = ActiveWindowFinder.getActiveWindow2();
		// Declining to replace a file, or a choice that resolveFile turns into null, reopens the
		// dialog. Only cancelling returns false without saving.
		while (true) {
			if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
				return false;
			}
			// The filter the user finished on goes to the target and to the writer.
			FileFilter filter = chooser.getFileFilter();
			File file = target.resolveFile(chooser.getSelectedFile());
			if (file == null) {
				continue;
			}
			if (file.exists() && ExtendedJOptionPane.showConfirm(parent, "A file named \"" + file.getName() + "\" already exists. Do you want to replace it?",
					"Replace Existing File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
				continue;
			}

			// The target is told of the file and filter before anything is written.
			target.onFileSelected(file, filter);
			try {
				StreamUtils.writeAtomically(file, new FilteredFileVisitor(target, filter));
				return true;
			} catch (IOException e) {
				logger.log(Level.WARNING, "Failed to save " + file + ": " + e, e);
				ExtendedJOptionPane.showMessage(parent, e, "Save Failed", JOptionPane.ERROR_MESSAGE);
				// A failed write ends the dialog with false instead of asking again.
				return false;
			}
		}
	}
}

/*
 * Callbacks a file chooser uses to suggest, resolve, accept and scan a file. scanFile is the step
 * that may fail with an IOException.
 */
package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

public interface SaveableFile {

    File getSelectedFile();

    FileFilter getFileFilter();

    File resolveFile(File f);

    void scanFile(File file, FileFilter fileFilter) throws IOException;

    void onFileSelected(File selectedFile, FileFilter fileFilter);
}

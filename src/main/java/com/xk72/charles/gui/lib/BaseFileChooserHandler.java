/*
 * Default SaveableFile handler: it offers no file filter and no preselected file, ignores
 * selection callbacks and returns files unchanged from resolveFile. scanFile is left to
 * subclasses.
 */
package com.xk72.charles.gui.lib;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public abstract class BaseFileChooserHandler implements SaveableFile {

    @Override
    public FileFilter getFileFilter() {
        return null;
    }

    @Override
    public void onFileSelected(File selectedFile, FileFilter fileFilter) {
    }

    @Override
    public File getSelectedFile()
    {
        return null;
    }

    @Override
    public File resolveFile(File file) {
        return file;
    }

}

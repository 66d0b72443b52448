/*
 * Adapts a SaveableFile to a FileWriteAction. writeTo hands the file and the filter chosen at
 * construction to scanFile, and any IOException propagates to the caller.
 */
package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import com.xk72.util.FileWriteAction;

class FilteredFileVisitor implements FileWriteAction {

    final SaveableFile target;
    final FileFilter filter;

    FilteredFileVisitor(SaveableFile target, FileFilter filter) {
        this.target = target;
        this.filter = filter;
    }

    @Override
    public void writeTo(File file) throws IOException {
        target.scanFile(file, filter);
    }
}

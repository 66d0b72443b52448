/*
 * Callback that writes content to a given file, such as writeAtomically's temporary file.
 */
package com.xk72.util;

import java.io.File;
import java.io.IOException;

public interface FileWriteAction {
    void writeTo(File f) throws IOException;
}

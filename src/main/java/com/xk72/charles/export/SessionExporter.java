package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a whole session in one file format.
 */
public interface SessionExporter {

    void exportToFile(Session session, File file) throws IOException;

    void exportToStream(Session session, OutputStream out) throws IOException;

    /**
     * A file name for an export made now, e.g. for auto-saving.
     */
    String getName();

    /**
     * Without the leading dot, e.g. "csv" or "har".
     */
    String getExtension();

    String getDescription();
}

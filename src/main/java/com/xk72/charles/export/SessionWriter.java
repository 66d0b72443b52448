/*
 * Declares the session-output contract: a collector's transactions are written either to a stream
 * the caller supplies or to a file.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.TransactionCollector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface SessionWriter extends SessionExporter {

    public void writeSession(TransactionCollector collector, OutputStream out) throws IOException;

    public void writeSession(TransactionCollector collector, File file) throws IOException;

}

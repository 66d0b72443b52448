/*
 * Contract for reading a file into a new or existing session.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public interface SessionImporter {
    Session importSession(File file, Session existingSession) throws IOException;
}

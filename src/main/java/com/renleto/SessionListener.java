package com.renleto;

import com.xk72.charles.model.Session;

import java.io.File;

/**
 * Told by the file manager about sessions it creates or loads, so they can be shown.
 */
public interface SessionListener {

    /**
     * A session was added: imported from files, or made by a tool.
     */
    void sessionAdded(Session session);

    /**
     * A new empty session was made.
     */
    void sessionLoaded(Session session);

    /**
     * A session was read from a file.
     */
    void fileLoaded(Session session, File file);
}

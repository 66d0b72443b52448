/*
 * Declares how sessions are loaded from and saved to files, how the current session is obtained,
 * and how listeners are added and removed.
 */
package com.renleto;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public interface SessionStore {

    void addListener(SessionListener listener);

    void removeListener(SessionListener listener);

    Session getCurrentSession();

    Collection<Session> loadSessions(List<File> files) throws IOException;

    Session loadSession(File file) throws IOException;

    /**
     * Returns a boolean result alongside throwing IOException on write errors.
     */
    boolean saveSession(Session session, File file) throws IOException;
}

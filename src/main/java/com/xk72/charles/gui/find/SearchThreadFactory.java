package com.xk72.charles.gui.find;

import java.util.concurrent.ThreadFactory;

/**
 * Factory for creating the daemon threads that run the search tasks.
 */
class SearchThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r, "Find Search Thread");
    // Daemon threads do not keep the JVM running once the application exits.
    t.setDaemon(true);
    return t;
  }
}

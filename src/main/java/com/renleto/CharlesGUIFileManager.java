package com.renleto;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Adds Swing actions for opening and importing sessions through the shared file chooser.
 */
public class CharlesGUIFileManager extends BaseFileManager {
  static final Logger LOG = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");

  public final Action openSessionAction = new AbstractAction("Open Session\u2026", null) {
    {
      putValue(SHORT_DESCRIPTION, "Opens a previously saved Session");
    }

    // A load failure is logged as a warning and shown to the user; "FILE_LOAD" and "FILE_IMPORT"
    // keep the two errors apart.
    public void actionPerformed(ActionEvent e) {
      try {
        CharlesContext.getInstance().loadSessions(CharlesFileChooser.getInstance().openSessionFile());
      } catch (IOException ioe) {
        LOG.log(Level.WARNING, "Failed to load session: " + ioe.toString(), ioe);
        CharlesContext.getInstance().error("Failed to load session: " + ioe.toString(), "FILE_LOAD", ioe);
      }
    }
  };

  public final Action importAction = new AbstractAction("Import\u2026", null) {
    {
      putValue(SHORT_DESCRIPTION, "Import files into a Charles session");
    }

    // Import goes through the same loadSessions path as Open; only the chooser call and the error
    // code differ.
    public void actionPerformed(ActionEvent e) {
      try {
        CharlesContext.getInstance().loadSessions(CharlesFileChooser.getInstance().importSessionFiles());
      } catch (IOException ioe) {
        LOG.log(Level.WARNING, "Failed to import session: " + ioe.toString(), ioe);
        CharlesContext.getInstance().error("Failed to import session: " + ioe.toString(), "FILE_IMPORT", ioe);
      }
    }
  };
}

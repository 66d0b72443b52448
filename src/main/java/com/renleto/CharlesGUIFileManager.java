/*
 * Adds Swing open and import actions on top of the base file manager. Both build the same chooser:
 * an "All Available" filter holding the extensions of the ten loadable formats, then each of those
 * format filters separately, with multi-selection on. Open passes the selection to loadSessions,
 * giving one session per file with raw files collated, while import passes it to loadSession,
 * merging everything into one session. Any exception is caught and shown in an error dialog over
 * the active window.
 */
package com.renleto;

import com.xk72.charles.gui.lib.ActiveWindowFinder;
import com.xk72.charles.gui.lib.CharlesAction;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.lib.CompositeFileFilter;
import com.xk72.charles.lib.DomainListCodec;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CharlesGUIFileManager extends BaseFileManager {
  /**
   * Only the import action logs through this logger; the open action prints the stack trace
   * instead.
   */
  static final Logger LOG = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");

  /**
   * Open action: shows a chooser over every known format and opens each chosen file as a session
   * of its own.
   */
  public final Action openAction = new CharlesAction("Open Session\u2026", "Opens a previously saved Session") {
    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        // A new union filter is built on each click; csvFilter is left out because CSV can be
        // saved but not opened as a session.
        CompositeFileFilter allFilter = new CompositeFileFilter();
        allFilter.addExtensions(sessionFilter.getExtensions());
        allFilter.addExtensions(legacySessionFilter.getExtensions());
        allFilter.addExtensions(amfFilter.getExtensions());
        allFilter.addExtensions(traceFilter.getExtensions());
        allFilter.addExtensions(jsonDumpFilter.getExtensions());
        allFilter.addExtensions(xmlSessionFilter.getExtensions());
        allFilter.addExtensions(jsonSessionFilter.getExtensions());
        allFilter.addExtensions(harFilter.getExtensions());
        allFilter.addExtensions(sazFilter.getExtensions());
        allFilter.addExtensions(pcapFilter.getExtensions());
        allFilter.setDescription("All Available");
        // Keeps the long extension list out of the combined filter's label.
        allFilter.setIncludeExtensionsInDescription(false);
        chooser.addChoosableFileFilter(allFilter);
        chooser.addChoosableFileFilter(sessionFilter);
        chooser.addChoosableFileFilter(legacySessionFilter);
        chooser.addChoosableFileFilter(amfFilter);
        chooser.addChoosableFileFilter(traceFilter);
        chooser.addChoosableFileFilter(jsonDumpFilter);
        chooser.addChoosableFileFilter(xmlSessionFilter);
        chooser.addChoosableFileFilter(jsonSessionFilter);
        chooser.addChoosableFileFilter(harFilter);
        chooser.addChoosableFileFilter(sazFilter);
        chooser.addChoosableFileFilter(pcapFilter);
        // The combined filter is preselected so every supported file is visible at first.
        chooser.setFileFilter(allFilter);
        // Multi-selection lets several files reach loadSessions, which gives each its own session
        // apart from the collated raw files.
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(ActiveWindowFinder.getActiveWindow2()) == JFileChooser.APPROVE_OPTION) {
            try {
                // The returned sessions are not used here; listeners of the file manager receive
                // them.
                loadSessions(chooser.getSelectedFiles());
            } catch (Exception e) {
                e.printStackTrace();
                ExtendedJOptionPane.showMessage(ActiveWindowFinder.getActiveWindow2(), "Charles could not open this file due to the following error: " + DomainListCodec.getMessage(e), "Open Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
  };

  /**
   * Import action: same chooser as the open action, but the chosen files are merged into one new
   * session.
   */
  public final Action importAction = new CharlesAction("Import\u2026", "Import files into a Charles session") {
    @Override
    public void actionPerformed(ActionEvent event) {
        JFileChooser chooser = FileChooserFactory.createFileChooser();
        CompositeFileFilter allFilter = new CompositeFileFilter();
        allFilter.addExtensions(sessionFilter.getExtensions());
        allFilter.addExtensions(legacySessionFilter.getExtensions());
        allFilter.addExtensions(amfFilter.getExtensions());
        allFilter.addExtensions(traceFilter.getExtensions());
        allFilter.addExtensions(jsonDumpFilter.getExtensions());
        allFilter.addExtensions(xmlSessionFilter.getExtensions());
        allFilter.addExtensions(jsonSessionFilter.getExtensions());
        allFilter.addExtensions(harFilter.getExtensions());
        allFilter.addExtensions(sazFilter.getExtensions());
        allFilter.addExtensions(pcapFilter.getExtensions());
        allFilter.setDescription("All Available");
        allFilter.setIncludeExtensionsInDescription(false);
        chooser.addChoosableFileFilter(allFilter);
        chooser.addChoosableFileFilter(sessionFilter);
        chooser.addChoosableFileFilter(legacySessionFilter);
        chooser.addChoosableFileFilter(amfFilter);
        chooser.addChoosableFileFilter(traceFilter);
        chooser.addChoosableFileFilter(jsonDumpFilter);
        chooser.addChoosableFileFilter(xmlSessionFilter);
        chooser.addChoosableFileFilter(jsonSessionFilter);
        chooser.addChoosableFileFilter(harFilter);
        chooser.addChoosableFileFilter(sazFilter);
        chooser.addChoosableFileFilter(pcapFilter);
        chooser.setFileFilter(allFilter);
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(ActiveWindowFinder.getActiveWindow2()) == JFileChooser.APPROVE_OPTION) {
            try {
                // All chosen files are merged into one new session, announced once after the last
                // file is read.
                loadSession(chooser.getSelectedFiles());
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Import Failed", e);
                ExtendedJOptionPane.showMessage(ActiveWindowFinder.getActiveWindow2(), DomainListCodec.getMessage(e), "Import Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
  };
}

/*
 * Opens the session file named by its one argument on the Swing event thread, then brings the
 * application forward even if loading failed. An IOException is logged through the shared
 * Win32DDEManager logger and shown to the user as an error.
 */
package com.xk72.charles.win32;

import com.renleto.CharlesContext;
import com.xk72.charles.lib.DomainListCodec;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class Win32DDEManager$Execute implements Runnable {

  private final String path;

  public static void main(String[] args) {
    // args[0] must be present; the work is queued on the event thread rather than run on the
    // caller's thread.
    SwingUtilities.invokeLater(new Win32DDEManager$Execute(args[0]));
  }

  public Win32DDEManager$Execute(String path) {
    this.path = path;
  }

  public void run() {
    try {
      CharlesContext.getInstance().getFileManager().loadSession(new File(path));
    }
    catch (IOException e) {
      Win32DDEManager.log.log(Level.WARNING, e.toString(), e);
      CharlesContext.getInstance().error("Open Failed", "Charles could not open this file due to the following error: " + DomainListCodec.getMessage(e));
    }
    CharlesContext.getInstance().activate();
  }

}

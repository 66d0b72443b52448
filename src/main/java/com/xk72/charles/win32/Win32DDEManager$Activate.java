package com.xk72.charles.win32;

import com.renleto.CharlesContext;

import javax.swing.SwingUtilities;

/**
 * Brings the running program to the front, when the launcher is started again without a file.
 */
public class Win32DDEManager$Activate implements Runnable {

  /**
   * The arguments are not used. The window is activated later, on the Swing event thread.
   */
  public static void main(String[] args) {
    // main returns at once, and activation happens when the event queue reaches this task.
    SwingUtilities.invokeLater(new Win32DDEManager$Activate());
  }

  public void run() {
    CharlesContext.getInstance().activate();
  }

}

/*
 * Gives look-and-feel error feedback on BetterURLEditor's URL field, then selects all of its text
 * and focuses it so the user can retype the value.
 */
package com.xk72.charles.gui.transaction.editors;

import javax.swing.UIManager;

class HeadersFocusRunnable implements Runnable {
   final BetterURLEditor headers;

   HeadersFocusRunnable(BetterURLEditor headers) {
      this.headers = headers;
   }

   @Override
   public void run() {
      UIManager.getLookAndFeel().provideErrorFeedback(headers.urlField);
      headers.urlField.selectAll();
      headers.urlField.requestFocusInWindow();
   }
}

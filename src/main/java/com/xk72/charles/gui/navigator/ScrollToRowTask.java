/*
 * Scrolls a NavigatorTable's JTable so that a given view row is visible; it is run later through
 * invokeLater.
 */
package com.xk72.charles.gui.navigator;

class ScrollToRowTask implements Runnable {

   final int row;
   final NavigatorTable table;

   ScrollToRowTask(NavigatorTable table, int row) {
      this.table = table;
      this.row = row;
   }

   public void run() {
      table.table.scrollRowToVisible(row);
   }
}

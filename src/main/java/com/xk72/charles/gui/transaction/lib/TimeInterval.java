/*
 * One node in IntervalUnionTimer's doubly linked list of intervals.
 */
package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

class TimeInterval {
  public Date start;
  public Date end;
  public TimeInterval previous;
  public TimeInterval next;
}

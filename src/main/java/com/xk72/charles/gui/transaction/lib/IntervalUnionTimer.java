package com.xk72.charles.gui.transaction.lib;

import java.util.Date;

/**
 * Computes the union of time intervals.
 *
 * For each interval, track its two end points; the sizes passed in are summed separately.
 * Adding an interval to the union has three cases:
 *
 * 1) New interval lies completely to the right or left of an existing interval.
 * 2) New interval lies completely within an existing interval.
 * 3) New interval and an existing interval overlap, but one is not contained within the other.
 *
 * The intervals are kept in a linked list ordered by start time, latest first,
 * and a simple insertion sort places each new interval.
 *
 * Overall cost is O(N^2) over the number of intervals.
 *
 * The merged duration is the sum over the linked list, cached until the next add.
 */
public class IntervalUnionTimer {
  private TimeInterval head;
  private long cachedMergedDuration = -1;
  private long sumOfDurations = 0;

  /**
   * Every call adds extraSize to the running sum, even when the interval is fully covered by an
   * existing one; the merged total is reset so the next read rebuilds it.
   */
  public void add(Date start,Date end,long extraSize) {
    sumOfDurations += extraSize;
    cachedMergedDuration = -1;
    if(head==null) {
      head = new TimeInterval();
      head.start = start;
      head.end = end;
      return;
    }
    TimeInterval node = head;
    TimeInterval prev = null;
    // Skip past nodes that start after the new interval, so node is the first whose start is at or
    // before the new start and prev is its neighbour toward the head.
    while(node!=null && start.before(node.start)) {
      prev = node;
      node = node.next;
    }
    if(node==null) {  //go at end
      node = new TimeInterval();
      node.start = start;
      node.end = end;
      prev.next = node;
      node.previous = prev;
    } else {
      // The existing node ends before the new one starts, so they are disjoint and the new
      // interval is linked in between prev and node.
      if(node.end.before(start)) {
        TimeInterval newNode = new TimeInterval();
        newNode.start = start;
        newNode.end = end;
        //insert newNode before node
        node.previous = newNode;
        newNode.next = node;
        if(prev==null) {
          head = newNode; //first node
        } else {
          prev.next = newNode;
          newNode.previous = prev;
        }
      } else if(node.end.before(end)){
        node.end = end;
      }
    }
    // walk towards the head, folding each node into its predecessor where they overlap
    while(node!=null) {
      TimeInterval previous = node.previous;
      // A node overlaps its predecessor when it ends at or after the predecessor's start; the
      // predecessor absorbs it and the node is unlinked.
      if(previous!=null && !node.end.before(previous.start)) {
        previous.start = node.start;
        if(node.end.after(previous.end)) previous.end = node.end;
        previous.next = node.next;
        if(node.next!=null) node.next.previous = previous;
      }
      node = previous;
    }
  }

  /**
   * Sums end minus start in milliseconds over the merged list; an empty timer gives 0, and the
   * result stays cached until the next add.
   */
  public long getMergedDuration() {
    if(cachedMergedDuration<0) {
      long sum = 0;
      TimeInterval node = head;
      while(node!=null) {
        sum += node.end.getTime()-node.start.getTime();
        node = node.next;
      }
      cachedMergedDuration = sum;
    }
    return cachedMergedDuration;
  }

  public long getSumOfDurations() {
    return sumOfDurations;
  }
}

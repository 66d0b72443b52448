/*
 * Orders hit tree children: hits come before non-hit nodes, and hits are sorted by where flag
 * value, then by start offset. Ties, and any two non-hit nodes, compare equal.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.ModelNode;

import java.util.Comparator;

public class HitComparator implements Comparator {
  public int compareHits(ModelNode a, ModelNode b) {
    if (a instanceof ModelNodeHit && b instanceof ModelNodeHit) {
      ModelNodeHit hit1 = (ModelNodeHit)a;
      ModelNodeHit hit2 = (ModelNodeHit)b;
      if (hit1.getWhere() < hit2.getWhere())
        return -1;
      else if (hit1.getWhere() > hit2.getWhere())
        return 1;
      if (hit1.getStart() < hit2.getStart())
        return -1;
      if (hit1.getStart() > hit2.getStart())
        return 1;
    }
    else if (a instanceof ModelNodeHit)
      return -1;
    else if (b instanceof ModelNodeHit)
      return 1;
    return 0;
  }

  @Override
  public int compare(Object o1, Object o2) {
    // This is a raw Comparator, so both arguments must be ModelNodes or the cast throws
    // ClassCastException.
    return compareHits((ModelNode)o1, (ModelNode)o2);
  }
}

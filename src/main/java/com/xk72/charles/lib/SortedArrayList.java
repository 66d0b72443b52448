/*
 * Keeps elements ordered by a comparator: each element is inserted at a binary-searched position,
 * and lookups binary-search to the run of comparator ties, then use equals within it. The order
 * holds only while elements arrive through add, addAll, addSorted or addSortedIfAbsent, because
 * ArrayList's index-based add and set are not overridden.
 */
package com.xk72.charles.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SortedArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -1625652366555197719L;
	
	private final Comparator<E> comparator;
	
	public SortedArrayList(Comparator<E> comparator) {
		this.comparator = comparator;
	}
	
	public Comparator<E> getComparator() {
		return comparator;
	}
	
	@Override
	public boolean add(E o) {
		addSorted(o);
		return true;
	}
	
	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = super.addAll(c);
		if (changed) {
			// Bulk adds append everything, then re-sort the whole list once.
			Collections.sort(this, comparator);
		}
		return changed;
    }
	
	public int addSorted(E o) {
		int index = findIndex(o, false);
		add(index, o);
		return index;
	}
	
	public int addSortedIfAbsent(E o) {
		int index = findIndex(o, false);
		// Searches the ties around index for an equal element. It returns -1 when one exists,
		// otherwise the insert position used.
		if (findEqualIndex(o, 0, size(), index) < 0) {
			add(index, o);
			return index;
		}
		return -1;
	}
	
	@Override
	public boolean remove(Object o) {
		// Goes through the binary-search indexOf, so it removes the element found among the
		// comparator ties, not necessarily the first equal one in the list.
		int index = indexOf(o);
		if (index != -1 && remove(index) != null)
			return true;
		return false;
	}

	public int removeSorted(Object o) {
		int index = indexOf(o);
		if (index != -1) {
			remove(index);
			return index;
		}
		return -1;
	}
	
	@Override
	public int indexOf(Object o) {
		// ArrayList.contains also comes here. An object the comparator places elsewhere is not
		// found even if equal to a stored element.
		return findIndex((E)o, true);
	}
	
	private int findIndex(E o, boolean index) {
		int min = 0;
		int max = size();
		// Appending is checked first, so elements arriving in order cost one comparison; an
		// element tied with the last one goes after it.
		if (!index && max > 0 && comparator.compare(o, get(max - 1)) >= 0) {
			return max;
		}
		while (min < max) {
			int i = min + (max - min) / 2;
			Object g = get(i);
			int comp = comparator.compare(o, (E)g);
			if (comp < 0) {
				max = i;
			} else if (comp > 0) {
				min = i + 1;
			} else {
				 if (index) {
					return findEqualIndex(o, min, max, i);
				 } else {
					// Insert positions among ties are not fixed: the new element goes before
					// whichever tie the search lands on.
					return i; 
				 }
			}
		}
		// On a miss, lookups give -1 and inserts give min, the first position whose element sorts
		// after o.
		return index ? -1 : min;
	}
	
	private int findEqualIndex(E o, int min, int max, int i) {
		// Checks i, then scans forward and backward only while the comparator reports a tie;
		// stopping at the first non-tie relies on the list being sorted.
		if (i >= min && i < max && o.equals(get(i))) {
			return i;
		}
		for (int j = i + 1; j < max; ++j) {
			Object g = get(j);
			if (comparator.compare(o, (E)g) == 0) {
				if (o.equals(g)) {
					return j;
				}
			} else {
				break;
			}
		}
		for (int j = i - 1; j >= min; --j) {
			Object g = get(j);
			if (comparator.compare(o, (E)g) == 0) {
				if (o.equals(g)) {
					return j;
				}
			} else {
				break;
			}
		}
		return -1;
	}
	
}

package com.xk72.charles.lib;

import java.util.Comparator;

/**
 * A SortedArrayList whose elements may drift out of order when their sort keys change; lookups
 * scan the list instead of binary searching, and checkSorted tells whether an element still sits
 * in order.
 */
public class SomewhatSortedArrayList<E> extends SortedArrayList<E> {

	private static final long serialVersionUID = 1L;

	public SomewhatSortedArrayList(Comparator<E> comparator) {
		super(comparator);
	}

	@Override
	public int indexOf(Object o) {
		// Uses a linear scan with equals, because a binary search can miss elements that have
		// drifted out of order.
		for (int i = 0, n = size(); i < n; i++) {
			if (o == null ? get(i) == null : o.equals(get(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when the element at index is not before its predecessor nor after its successor.
	 */
	public boolean checkSorted(int index) {
		// An index outside the list counts as sorted, so callers need no bounds check.
		if (index < 0 || index >= size()) {
			return true;
		}
		E e = get(index);
		if (index > 0 && getComparator().compare(get(index - 1), e) > 0) {
			return false;
		}
		if (index + 1 < size() && getComparator().compare(e, get(index + 1)) > 0) {
			return false;
		}
		return true;
	}
}

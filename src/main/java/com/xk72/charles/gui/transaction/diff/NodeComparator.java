/*
 * Orders flattened tree nodes for the sequence diff: by depth first, then by node value, then
 * column by column, returning 0 only when all of these match. At each step nulls sort first,
 * Comparable values use their own compareTo, and other values are compared by their toString text.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.Comparator;

public class NodeComparator implements Comparator {

	public int compareNodes(DiffTreeNode lhs, DiffTreeNode rhs) {
		if (lhs == rhs)
			return 0;

		if (lhs == null) {
			return -1;

		} else if (rhs == null) {
			return 1;
		}

		// Depth decides first, so nodes on different levels never compare as equal.
		if (lhs.depth < rhs.depth)
			return -1;

		if (lhs.depth > rhs.depth)
			return 1;

		// Identical value references skip straight to the column comparison.
		if (lhs.value != rhs.value) {
			if (lhs.value == null) {
				return -1;

			} else if (rhs.value == null) {
				return 1;
			}

			if (lhs.value instanceof Comparable) {
				// When the left value is Comparable its compareTo decides; the right value is not
				// checked for being Comparable.
				int compare = ((Comparable) lhs.value).compareTo(rhs.value);
				if (compare != 0)
					return compare;

			} else {
				int compare = compareStrings(lhs.value.toString(), rhs.value.toString());
				if (compare != 0)
					return compare;
			}
		}

		// Columns are compared in order and the first difference decides. For example, (a, 1)
		// against (a, 2) returns the result of comparing 1 with 2.
		for (int i = 0; i < lhs.values.length; i++) {
			Object lhsv = lhs.values[i];
			Object rhsv = rhs.values[i];
			if (lhsv != rhsv) {
				if (lhsv == null) {
					return -1;

				} else if (rhsv == null) {
					return 1;
				}

				if (lhsv instanceof Comparable) {
					int compare = ((Comparable) lhsv).compareTo(rhsv);
					if (compare != 0)
						return compare;

				} else {
					int compare = compareStrings(lhsv.toString(), rhsv.toString());
					if (compare != 0)
						return compare;
				}
			}
		}
		return 0;
	}

	private int compareStrings(String s1, String s2) {
		if (s1 == s2)
			return 0;
		if (s1 == null) {
			return -1;
		} else if (s2 == null) {
			return 1;
		}
		return s1.compareTo(s2);
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Both arguments are cast, so only DiffTreeNode instances may be passed.
		return compareNodes((DiffTreeNode) o1, (DiffTreeNode) o2);
	}
}

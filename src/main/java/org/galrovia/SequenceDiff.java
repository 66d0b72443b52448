/*
 * Computes the differences between an old and a new list as Change hunks. computeMatches first
 * pairs the common prefix and suffix. It then builds a table holding the smallest new index that
 * ends a common run of each length, with back-links to recover the pairs, and returns an array
 * from old index to matched new index. computeDiff walks that array, feeding unmatched items into
 * one open hunk that closes at each matched pair. Items compare with the comparator when one is
 * given, and with equals otherwise.
 */
package org.galrovia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class SequenceDiff<Type> {
	protected List<Type> oldList;
	protected List<Type> newList;
	protected List<Change> changes = new ArrayList<Change>();
	private Change currentChange;
	private Comparator<Type> comparator;
	/**
	 * Maps run length minus one to the smallest new index ending a common run of that length. Keys
	 * stay contiguous from 0 and values rise with the key. The table is rebuilt on each
	 * computeMatches call.
	 */
	private TreeMap<Integer, Integer> thresholds;

	public SequenceDiff(Type[] oldList, Type[] newList, Comparator<Type> comparator) {
		this(Arrays.asList(oldList), Arrays.asList(newList), comparator);
	}

	public SequenceDiff(Type[] oldList, Type[] newList) {
		this(oldList, newList, null);
	}


	public SequenceDiff(List<Type> oldList, List<Type> newList, Comparator<Type> comparator) {
		this.oldList = oldList;
		this.newList = newList;
		this.comparator = comparator;
		this.thresholds = null;
	}

	public SequenceDiff(List<Type> oldList, List<Type> newList) {
		this(oldList, newList, null);
	}

	/**
	 * Resets the hunk list and the open hunk, so each call recomputes from scratch. A hunk still
	 * open when the walk ends is added here.
	 */
	public List<Change> getChanges() {
		changes = new ArrayList<Change>();
		currentChange = null;
		computeDiff();

		if(currentChange != null) {
			changes.add(currentChange);
			currentChange = null;
		}

		return changes;
	}

	protected void computeDiff() {
		// The array only reaches the last matched old index, so later old items are handled by the
		// tail loop below.
		Integer[] matches = computeMatches();

		int oldEnd = oldList.size() - 1;
		int newEnd = newList.size() - 1;

		int pos = 0;
		int i;

		for(i = 0; i <= matches.length - 1; i++) {
			Integer matchIndex = matches[i];

			// An unmatched old item is deleted. pos is left unchanged, so the hunk records where
			// in the new list the deletion falls.
			if(matchIndex == null) {
				addDeletion(i, pos);
			}
			else {
				// New items before this match's partner are insertions, and they join the same
				// open hunk.
				while(pos < matchIndex.intValue()) {
					addInsertion(i, pos++);
				}

				// i, pos is an in-sync pair

				flushChange(i, pos++);
			}
		}

		// Each pass deletes one leftover old item and inserts one leftover new item, so they join
		// a single hunk. For example, with old [a,b,c] and new [a,x], this produces del [1, 2] add
		// [1, 1].
		boolean ignoredOldTail = false;
		boolean ignoredNewTail = false;
		while(i <= oldEnd || pos <= newEnd) {
			if(i == (oldEnd + 1)) {
				if(pos <= newEnd) {
					// Runs at most once per walk, when only new items remain. The remaining
					// insertions are still recorded by the later passes.
					if(!ignoredOldTail && useOldTail()) {
						ignoredOldTail = true;
						onOldTail(oldEnd);
					}
					else {
						while(pos <= newEnd) {
							addInsertion(i, pos++);
						}
					}
				}
			}

			if(pos == (newEnd + 1)) {
				if(i <= oldEnd) {
					if(!ignoredNewTail && useNewTail()) {
						ignoredNewTail = true;
						onNewTail(newEnd);
					}
					else {
						while(i <= oldEnd) {
							addDeletion(i++, pos);
						}
					}
				}
			}

			if(i <= oldEnd) {
				addDeletion(i++, pos);
			}

			if(pos <= newEnd) {
				addInsertion(i, pos++);
			}
		}
	}

	/**
	 * Both tail hooks default to false, so the base class records every leftover item as a plain
	 * edit.
	 */
	protected boolean useOldTail() {
		return false;
	}

	protected boolean useNewTail() {
		return false;
	}

	protected void onOldTail(int oldEnd) {
	}

	protected void onNewTail(int newEnd) {
	}

	/**
	 * Opens a hunk with an empty added range anchored at newIndex, or widens the hunk that is
	 * already open.
	 */
	protected void addDeletion(int oldIndex, int newIndex) {
		if(currentChange == null) {
			currentChange = new Change(oldIndex, oldIndex, newIndex, Change.NONE);
		}
		else {
			currentChange.extendDeletion(oldIndex);
		}
	}

	protected void addInsertion(int oldIndex, int newIndex) {
		if(currentChange == null) {
			currentChange = new Change(oldIndex, Change.NONE, newIndex, newIndex);
		}
		else {
			currentChange.extendAddition(newIndex);
		}
	}

	/**
	 * Closes the open hunk at a matched pair, so edits separated by a match become separate Change
	 * objects.
	 */
	protected void flushChange(int oldIndex, int newIndex) {
		if(currentChange != null) {
			changes.add(currentChange);
			currentChange = null;
		}
	}

	protected boolean itemsEqual(Type a, Type b) {
		return (comparator == null) ? a.equals(b) : comparator.compare(a, b) == 0;
	}

	public Integer[] computeMatches() {
		int oldStart = 0;
		int oldEnd = oldList.size() - 1;

		int newStart = 0;
		int newEnd = newList.size() - 1;

		TreeMap<Integer, Integer> matches = new TreeMap<Integer, Integer>();

		// Prefix and suffix pairs are matched directly, which shrinks the range the threshold
		// search must cover.
		while((oldStart <= oldEnd) && (newStart <= newEnd) && itemsEqual(oldList.get(oldStart), newList.get(newStart))) {
			matches.put(oldStart++, newStart++);
		}

		while((oldStart <= oldEnd) && (newStart <= newEnd) && itemsEqual(oldList.get(oldEnd), newList.get(newEnd))) {
			matches.put(oldEnd--, newEnd--);
		}

		Type prev = null;

		Map<Type, List<Integer>> map;

		// The lookup map must agree with itemsEqual. A comparator orders a TreeMap; without one,
		// natural ordering is used if the first old item is Comparable, and equals and hashCode
		// otherwise.
		if(comparator == null) {
			if((oldList.size() > 0) && (oldList.get(0) instanceof Comparable)) {
				map = new TreeMap<Type, List<Integer>>();
			}
			else {
				map = new HashMap<Type, List<Integer>>();
			}
		}
		else {
			map = new TreeMap<Type, List<Integer>>(comparator);
		}

		// Each item's list of new positions is built in ascending order.
		for(int i = newStart; i <= newEnd; i++) {
			Type item = newList.get(i);
			List<Integer> indexes = map.get(item);
			if(indexes == null) {
				indexes = new ArrayList<Integer>();
				map.put(item, indexes);
			}
			indexes.add(i);
		}

		thresholds = new TreeMap<Integer, Integer>();
		Map<Integer, Object[]> links = new HashMap<Integer, Object[]>();

		for(int i = oldStart; i <= oldEnd; i++) {
			Type item = oldList.get(i);
			List<Integer> indexes = map.get(item);
			if(indexes != null) {
				Integer j1 = 0;
				// Positions are visited from highest to lowest, so a smaller position seen later
				// cannot extend a run that already uses this same old item.
				ListIterator<Integer> iterator = indexes.listIterator(indexes.size());
				while(iterator.hasPrevious()) {
					Integer j = iterator.previous();

					// The previous result is passed back as a hint for the fast path in
					// findThreshold. A null result means no improvement for this position.
					j1 = findThreshold(j, j1);
					if(j1 == null) {
						continue;
					}

					// Each link is {predecessor link, old index, new index}. The predecessor is
					// the node last stored for the run one shorter.
					Object[] link = (j1.intValue() > 0) ? links.get(j1.intValue() - 1) : null;
					links.put(j1, new Object[] {link, i, j});
				}
			}
		}

		// Following links back from the longest run length yields the matched pairs.
		if(thresholds.size() > 0) {
			Object[] link = links.get(thresholds.lastKey());
			while(link != null) {
				int oldIndex = (Integer) link[1];
				int newIndex = (Integer) link[2];
				matches.put(oldIndex, newIndex);
				link = (Object[]) link[0];
			}
		}

		// The array size is the last matched old index plus one. Slots for unmatched old items
		// stay null.
		Integer[] lcs = new Integer[matches.size() == 0 ? 0 : matches.lastKey() + 1];

		for(Integer matchIndex : matches.keySet()) {
			int newIndex = matches.get(matchIndex);
			lcs[matchIndex] = newIndex;
		}

		return lcs;
	}

	/**
	 * A null or zero hint both count as unset, so the fast path never starts at key 0.
	 */
	protected static boolean isSet(Integer i) {
		return (i != null) && (i.intValue() != 0);
	}

	protected boolean isAbove(Integer i, Integer j) {
		Integer x = thresholds.get(i);
		boolean r = (x != null) && (j != null) && (x.compareTo(j) > 0);
		return r;
	}

	/**
	 * A null j counts as below any stored threshold.
	 */
	protected boolean isBelow(Integer i, Integer j) {
		Integer x = thresholds.get(i);
		boolean r = (x != null) && ((j == null) || (x.compareTo(j) < 0));
		return r;
	}

	protected Integer lastValue() {
		return thresholds.get(thresholds.lastKey());
	}

	/**
	 * Stores j under the next run length, which keeps the keys contiguous.
	 */
	protected void appendValue(Integer j) {
		Integer i = null;
		if(thresholds.size() == 0) {
			i = 0;
		}
		else {
			i = thresholds.lastKey() + 1;
		}
		thresholds.put(i, j);
	}

	/**
	 * Returns the key where j now sits, or null when j equals an existing threshold. For example,
	 * with {0:2, 1:5}, j=4 and no hint, the binary search stops at lo=1, which gives {0:2, 1:4}
	 * and returns 1.
	 */
	protected Integer findThreshold(Integer j, Integer i1) {
		Integer i = i1;
		
		if(isSet(i) && isAbove(i, j) && isBelow(i - 1, j)) {
			thresholds.put(i, j);
		}
		else {
			int lo = 0;
			int hi = -1;
			
			if(isSet(i)) {
				hi = i;
			}
			else if(thresholds.size() > 0) {
				hi = thresholds.lastKey();
			}

			if((hi == -1) || (j.compareTo(lastValue()) > 0)) {
				appendValue(j);
				i = hi + 1;
			}
			else {
				while(lo <= hi) {
					int mid = (hi + lo) / 2;
					int cmp = j.compareTo(thresholds.get(mid));
					if(cmp == 0) {
						return null;
					}
					else if(cmp > 0) {
						lo = mid + 1;
					}
					else {
						hi = mid - 1;
					}
				}
				thresholds.put(lo, j);
				i = lo;
			}
		}

		return i;
	}	
}

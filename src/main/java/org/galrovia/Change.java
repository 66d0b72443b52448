/*
 * Holds one edit hunk as two inclusive index ranges: a deleted span in the old sequence and an
 * added span in the new one. Either span may be empty. Equality and hashing compare all four
 * bounds.
 */
package org.galrovia;

public class Change {
	/**
	 * Marks an empty side of a hunk. It is used as the end bound while the start still records the
	 * position where the hunk sits.
	 */
	public static final int NONE = -1;

	private int delStart = Change.NONE;
	private int delEnd = Change.NONE;
	private int addStart = Change.NONE;
	private int addEnd = Change.NONE;
	
	public Change(int delStart, int delEnd, int addStart, int addEnd) {
		this.delStart = delStart;
		this.delEnd = delEnd;
		this.addStart = addStart;
		this.addEnd = addEnd;
	}

	public int getDelStart() {
		return delStart;
	}

	public int getDelEnd() {
		return delEnd;
	}

	public int getAddStart() {
		return addStart;
	}

	public int getAddEnd() {
		return addEnd;
	}
	
	/**
	 * Widens the deleted range to cover i. Because NONE is -1, the first call fills in the end.
	 * For example, Change(3, NONE, 5, 5) after extendDeletion(3) becomes del [3, 3] with add [5,
	 * 5].
	 */
	public void extendDeletion(int i) {
		delStart = Math.min(i, delStart);
		delEnd = Math.max(i, delEnd);
	}
	
	public void extendAddition(int i) {
		addStart = Math.min(i, addStart);
		addEnd = Math.max(i, addEnd);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + addEnd;
		result = prime * result + addStart;
		result = prime * result + delEnd;
		result = prime * result + delStart;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Change) {
			Change c = (Change) obj;
			return (delStart == c.delStart) && (delEnd == c.delEnd) && (addStart == c.addStart) && (addEnd == c.addEnd);
		}
		return false;
	}	

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("del: [" + delStart + ", " + delEnd + "]");
		sb.append(" ");
		sb.append("add: [" + addStart + ", " + addEnd + "]");
		return sb.toString();
	}
}

/*
 * Builds and holds the rows of a side-by-side comparison. computeDiff walks the change list in
 * order, keeping one cursor into each input. For each change it emits unchanged rows for the gap
 * before it, then deleted, inserted or paired changed rows, and at the end it emits the unchanged
 * tail. Each row keeps its value and zero-based index for each side, with null and -1 for a blank
 * side; renderers and toString use the kind constants to pick colours and markers.
 */
package com.xk72.charles.gui.transaction.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a side-by-side diff
 */
public class DiffLine {

    /**
     * Unchanged constant
     */
    public static final int UNCHANGED = 0;
    /**
     * INSERTED constant
     */
    public static final int INSERTED = 1;
    /**
     * DELETED constant
     */
    public static final int DELETED = 2;
    /**
     * CHANGED constant
     */
    public static final int CHANGED = 3;

    private final Object leftValue;
    private final Object rightValue;

    /**
     * Zero-based positions in the source arrays, or -1 when this side is blank; toString and the
     * list renderer display them plus one.
     */
    private final int leftIndex;
    private final int rightIndex;

    private final int kind;

    /**
     * Builds the side-by-side diff lines from the two inputs and their deltas
     *
     * @param left the left lines
     * @param right the right lines
     * @param deltas the differences between left and right
     * @return diffLines
     */
    public static List<DiffLine> computeDiff(Object[] left, Object[] right, List<org.galrovia.Change> deltas) {
        // Each cursor points to the next element on its side that has not yet been emitted;
        // cursors only move forward, so the deltas are consumed in list order.
        int indexLeft = 0;
        int indexRight = 0;
        // The larger input length is only an initial capacity; the list grows beyond it when
        // changes add rows.
        List<DiffLine> diffLines = new ArrayList<DiffLine>(Math.max(left.length, right.length));

        for (org.galrovia.Change delta : deltas) {
            int originalIndex = delta.getDelStart();
            int originalEnd = delta.getDelEnd();
            int revisedIndex = delta.getAddStart();
            int revisedEnd = delta.getAddEnd();

            boolean insert = originalEnd == -1 && revisedEnd != -1;
            boolean delete = revisedEnd == -1 && originalEnd != -1;
            boolean change = originalEnd != -1 && revisedEnd != -1;

            // Lines before the change become unchanged rows, and the side with the shorter gap
            // gets null and -1 in its later rows. For example, with both cursors at 0 and a change
            // at left 2, right 3, the rows are (L0,R0), (L1,R1), then R2 alone.
            while (indexLeft < originalIndex || indexRight < revisedIndex) {
                boolean moreLeft = indexLeft < originalIndex;
                Object leftValue = null;
                if (moreLeft) {
                    leftValue = left[indexLeft++];
                }
                boolean moreRight = indexRight < revisedIndex;
                Object rightValue = null;
                if (moreRight) {
                    rightValue = right[indexRight++];
                }
                diffLines.add(new DiffLine(leftValue, moreLeft ? indexLeft - 1 : -1, rightValue, moreRight ? indexRight - 1 : -1, DiffLine.UNCHANGED));
            }

            if (delete) {
                for (int i = originalIndex; i <= originalEnd; i++) {
                    diffLines.add(new DiffLine(left[i], i, null, -1, DiffLine.DELETED));
                }
                // The left cursor jumps past the deleted block; the right cursor stays where it
                // is, because no right lines were used.
                indexLeft = originalEnd + 1;
            } else if (insert) {
                for (int i = revisedIndex; i <= revisedEnd; i++) {
                    diffLines.add(new DiffLine(null, -1, right[i], i, DiffLine.INSERTED));
                }
                indexRight = revisedEnd + 1;
            } else if (change) {
                // pair up the changed lines side by side
                while (indexLeft <= originalEnd || indexRight <= revisedEnd) {
                    boolean moreLeft = indexLeft <= originalEnd;
                    Object leftValue = null;
                    if (moreLeft) {
                        leftValue = left[indexLeft++];
                    }
                    boolean moreRight = indexRight <= revisedEnd;
                    Object rightValue = null;
                    if (moreRight) {
                        rightValue = right[indexRight++];
                    }
                    diffLines.add(new DiffLine(leftValue, moreLeft ? indexLeft - 1 : -1, rightValue, moreRight ? indexRight - 1 : -1, DiffLine.CHANGED));
                }

            }
        }

        // Anything left after the last change is emitted as unchanged rows paired by position;
        // with an empty delta list, the two inputs are simply paired line by line.
        while (indexLeft < left.length || indexRight < right.length) {
            boolean moreLeft = indexLeft < left.length;
            Object leftValue = null;
            if (moreLeft) {
                leftValue = left[indexLeft++];
            }
            boolean moreRight = indexRight < right.length;
            Object rightValue = null;
            if (moreRight) {
                rightValue = right[indexRight++];
            }
            diffLines.add(new DiffLine(leftValue, moreLeft ? indexLeft - 1 : -1, rightValue, moreRight ? indexRight - 1 : -1, DiffLine.UNCHANGED));
        }

        return diffLines;
    }

    /**
     * DiffLine constructor
     *
     * @param leftValue Left value
     * @param leftIndex Left index
     * @param rightValue Right value
     * @param rightIndex Right index
     * @param kind Type of change, one of the change constants
     */
    public DiffLine(Object leftValue, int leftIndex, Object rightValue, int rightIndex, int kind) {
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        this.kind = kind;
        this.leftIndex = leftIndex;
        this.rightIndex = rightIndex;
    }

    /**
     * Getter
     * @return leftValue
     */
    public Object getLeftValue() {
        return leftValue;
    }

    /**
     * Getter
     * @return rightValue
     */
    public Object getRightValue() {
        return rightValue;
    }

    /**
     * Getter
     * @return kind
     */
    public int getKind() {
        return kind;
    }

    /**
     * Getter
     * @return leftIndex
     */
    public int getLeftIndex() {
        return leftIndex;
    }

    /**
     * Getter
     * @return rightIndex
     */
    public int getRightIndex() {
        return rightIndex;
    }

    /**
     * Convert the current object to string
     * @return buffer object as string
     */
    @Override
    public String toString() {
        // Numbers are shown one-based and a blank side adds nothing, so a deleted row with
        // leftIndex 2 and value foo reads "3 foo < ".
        StringBuffer buffer = new StringBuffer();
        if (leftIndex != -1) {
            buffer.append(leftIndex + 1);
            buffer.append(' ');
            buffer.append(leftValue);
        }
        switch (kind) {
            case UNCHANGED:
                buffer.append("   ");
                break;
            case INSERTED:
                buffer.append(" > ");
                break;
            case DELETED:
                buffer.append(" < ");
                break;
            case CHANGED:
                buffer.append(" | ");
                break;
        }
        if (rightIndex != -1) {
            buffer.append(rightIndex + 1);
            buffer.append(' ');
            buffer.append(rightValue);
        }
        return buffer.toString();
    }
}

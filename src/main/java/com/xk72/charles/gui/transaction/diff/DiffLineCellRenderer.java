package com.xk72.charles.gui.transaction.diff;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * A list cell renderer for diff lines
 */
public class DiffLineCellRenderer extends DefaultListCellRenderer {
    /**
     * ADDED_BACKGROUND background for added lines
     */
    public static Color ADDED_BACKGROUND = new Color(156, 250, 158);
    /**
     * ADDED_SELECTED_BACKGROUND background for selected added lines
     */
    public static Color ADDED_SELECTED_BACKGROUND = ADDED_BACKGROUND.darker();
    /**
     * REMOVED_BACKGROUND background for removed lines
     */
    public static Color REMOVED_BACKGROUND = new Color(249, 113, 113);
    /**
     * REMOVED_SELECTED_BACKGROUND background for selected removed lines
     */
    public static Color REMOVED_SELECTED_BACKGROUND = REMOVED_BACKGROUND.darker();
    /**
     * CHANGED_BACKGROUND background for changed lines
     */
    public static Color CHANGED_BACKGROUND = new Color(252, 177, 109);
    /**
     * CHANGED_SELECTED_BACKGROUND background for selected changed lines
     */
    public static Color CHANGED_SELECTED_BACKGROUND = CHANGED_BACKGROUND.darker();
    private final boolean left;

    /**
     * Constructor method
     *
     * @param left whether this renders the left side of the diff
     */
    public DiffLineCellRenderer(boolean left) {
        super();
        // Must be opaque, or the background colours set while rendering would not be painted.
        setOpaque(true);
        this.left = left;
    }

    /**
     * Renders a diff line
     * @param list JList instance
     * @param value the value of the cell
     * @param index the index of the cell
     * @param isSelected whether the cell is selected
     * @param cellHasFocus whether the cell has focus
     * @return this renderer
     */
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof DiffLine) {
            DiffLine diffLine = (DiffLine) value;
            // One renderer shows a single side; left selects which value and index of the line are
            // read.
            Object line = left ? diffLine.getLeftValue() : diffLine.getRightValue();
            int lineNumber = left ? diffLine.getLeftIndex() : diffLine.getRightIndex();
            if (isSelected) {
                setForeground(Color.white);
            } else {
                setForeground(Color.black);
            }
            switch (diffLine.getKind()) {
                // Unchanged lines and unknown kinds: a side with index -1 has no line and is
                // filled grey.
                default:
                    if (isSelected) {
                        setBackground(UIManager.getColor("Table.selectionBackground"));
                    } else {
                        if (lineNumber > -1) {
                            setBackground(UIManager.getColor("Table.background"));
                        } else {
                            setBackground(Color.lightGray);
                        }
                    }
                    break;
                // An inserted line has nothing on the left, so the empty left slot takes the
                // removed colour and the right takes the added colour.
                case DiffLine.INSERTED:
                    if (isSelected) {
                        if (left) {
                            setBackground(REMOVED_SELECTED_BACKGROUND);
                        } else {
                            setBackground(ADDED_SELECTED_BACKGROUND);
                        }
                    } else {
                        if (left) {
                            setBackground(REMOVED_BACKGROUND);
                        } else {
                            setBackground(ADDED_BACKGROUND);
                        }
                    }
                    break;
                // Reverse of INSERTED: the left slot is green and the right is red.
                case DiffLine.DELETED:
                    if (isSelected) {
                        if (left) {
                            setBackground(ADDED_SELECTED_BACKGROUND);
                        } else {
                            setBackground(REMOVED_SELECTED_BACKGROUND);
                        }
                    } else {
                        if (left) {
                            setBackground(ADDED_BACKGROUND);
                        } else {
                            setBackground(REMOVED_BACKGROUND);
                        }
                    }
                    break;
                case DiffLine.CHANGED:
                    if (isSelected) {
                        setBackground(CHANGED_SELECTED_BACKGROUND);
                    } else {
                        setBackground(CHANGED_BACKGROUND);
                    }
                    break;
            }
            // Line numbers are shown from 1; padding slots show a space so the row keeps its
            // height.
            if (lineNumber > -1) {
                setText((lineNumber + 1) + "  " + line);
            } else {
                setText(" ");
            }
        }

        // Values that are not DiffLine keep the text and colours of the previous call.
        return this;
    }
}

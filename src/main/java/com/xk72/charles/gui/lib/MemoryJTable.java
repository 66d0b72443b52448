/*
 * JTable that keeps column order, visibility and widths in a MemoryJTable$ColumnStates object held
 * in user interface configuration under columnStatesProperty. The states are attached in addNotify
 * or after a structure change, and attaching applies them to the columns. Width changes come back
 * through recordColumnWidth. A structure change detaches the states, lets JTable rebuild its
 * columns, re-caches them by model index and reattaches. doLayout reapplies stored sizes only when
 * the table width changes. With no stored sizes, the subclass's layoutColumns sets them instead.
 */
package com.xk72.charles.gui.lib;

import com.renleto.CharlesContext;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A JTable that can save and restore column positions and sizes
 *
 */
public abstract class MemoryJTable extends JTable {

    private final static Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.MemoryJTable");

    /**
     * Registered on the column model only while column states are attached.
     */
    private final TableColumnModelListener columnModelListener = new ColumnStateListener(this);

    /**
     * Registered on the current columnStates while attached and removed in detachColumnStates.
     */
    private final ColumnModelListener listener = new MemoryJTableColumnStatesListener(this);
    /**
     * Indexed by model column. A true entry keeps its stored width in pixels. Columns past the
     * array's end, or all columns when it is null, share the remaining width by weight.
     */
    boolean[] fixedWidthColumns;

    /**
     * Set to -1 to force doLayout to reapply sizes on its next call.
     */
    private int prevWidth;

    private final String columnStatesProperty;
    /**
     * Indexed by model column and filled only from columns visible when cached. Hidden entries
     * stay null until getOrCreateColumn supplies one.
     */
    TableColumn[] columns;
    MemoryJTable$ColumnStates columnStates;

    /**
     * True while applyColumnStates rearranges columns. It is cleared in a finally block even if
     * that work throws.
     */
    boolean changingColumns;
    boolean resizingColumns;

    volatile boolean sorted = false;

    public MemoryJTable(String columnStatesProperty) {
        this(null, null, null, columnStatesProperty);
    }

    public MemoryJTable(TableModel tableModel, String columnStatesProperty) {
        this(tableModel, null, null, columnStatesProperty);
    }

    public MemoryJTable(TableModel tableModel, boolean[] fixedWidthColumns, String columnStatesProperty) {
        this(tableModel, fixedWidthColumns, null, columnStatesProperty);
    }

    public MemoryJTable(TableModel tableModel, RowSorter<? extends TableModel> rowSorter, String columnStatePropertyName) {
        this(tableModel, null, rowSorter, columnStatePropertyName);
    }

    public MemoryJTable(TableModel tableModel, boolean[] fixedWidthColumns, RowSorter<? extends TableModel> rowSorter, String columnStatePropertyName) {
        super(tableModel);

        this.fixedWidthColumns = fixedWidthColumns;
        this.columnStatesProperty = columnStatePropertyName;
        // applyColumnSizes switches this mode off while it sets widths, then restores it.
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        if (rowSorter != null) {
            rowSorter.addRowSorterListener(new MemoryTableSortListener(this, rowSorter));
            setRowSorter(rowSorter);
        }

        // The popup listener gets a null sorter when none is given.
        getTableHeader().addMouseListener(new TableHeaderPopupListener(this, rowSorter));
    }

    public boolean isSorted() {
        return sorted;
    }

    /**
     * The column is a view index. The renderer is asked for a null value at row 0, so this works
     * even on an empty table.
     */
    protected int getDefaultWidth(int column) {
        Component comp = getCellRenderer(0, column).getTableCellRendererComponent(this, null, false, false, 0, 0);
        return comp.getPreferredSize().width;
    }

    /**
     * Assumes uniform row height: with height 16, row 5 spans y 80 to 96.
     */
    public void scrollRowToVisible(int row)
    {
        Rectangle r = new Rectangle(0, row * getRowHeight(), 1, getRowHeight());
        scrollRectToVisible(r);
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // A null event or HEADER_ROW means the columns are rebuilt. The dragged column is cleared
        // because the old column objects are discarded. Caching and reattaching happen after
        // super, so the stored layout is applied to the new columns.
        if (e == null || e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            detachColumnStates();

            JTableHeader header = getTableHeader();
            if (header != null) {
                header.setDraggedColumn(null);
            }

            super.tableChanged(e);

            cacheColumns();
            attachColumnStates();
        } else {
            super.tableChanged(e);
         }
    }

    /**
     * The array is sized by model count but filled from view columns, so hidden columns stay null.
     * Each cached column gets a width listener.
     */
    private void cacheColumns()
    {
        columns = new TableColumn[getModel().getColumnCount()];
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn tc = getColumnModel().getColumn(c);
            columns[tc.getModelIndex()] = tc;
            watchColumn(tc);
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        attachColumnStates();
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        detachColumnStates();
    }

    /**
     * The null check on columnStates prevents double registration. The column model listener is
     * added only after applyColumnStates, so it never receives the moves made by that call.
     */
    private void attachColumnStates()
    {
        if (columnStatesProperty != null && getModel().getColumnCount() != 0 && columnStates == null)
        {
            columnStates = getColumnStates();
            columnStates.addListener(listener);
            applyColumnStates(columnStates);
            getColumnModel().addColumnModelListener(columnModelListener);
        }
    }

    private void detachColumnStates()
    {
        if (columnStates != null) {
            columnStates.removeListener(listener);
            columnStates = null;
        }

        getColumnModel().removeColumnModelListener(columnModelListener);
    }

    @Override
    public TableColumn getColumn(Object identifier)
    {
        // Checks cached columns first, so a hidden column can still be found by identifier.
        if (columns != null) {
            for (TableColumn tc : columns) {
                if (tc != null && tc.getIdentifier().equals(identifier)) {
                    return tc;
                }
            }
        }

        return super.getColumn(identifier);
    }

    /**
     * Stored states with a different column count are replaced. For example, 5 stored entries
     * against a 6-column model gives fresh, uninitialised states, which are written back to
     * configuration. Fractional sizes are turned into pixels in place against the current width,
     * or 800 before layout, so 0.25 becomes 200. Later reads then see pixels.
     */
    protected MemoryJTable$ColumnStates getColumnStates()
    {
        MemoryJTable$ColumnStates _columnStates = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getProperty(columnStatesProperty, MemoryJTable$ColumnStates.class);
        if (_columnStates == null ||
                (_columnStates.isInitialised() && _columnStates.getLength() != getModel().getColumnCount()))
        {
            _columnStates = new MemoryJTable$ColumnStates();
            CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setProperty(columnStatesProperty, _columnStates);
        }

        if (_columnStates.isInitialised()) {
            int width = getWidth()!=0 ? getWidth() : 800;
            for (int i = 0; i < _columnStates.sizes.length; i++) {
                if(_columnStates.sizes[i] > 0 && _columnStates.sizes[i] < 1) {
                    _columnStates.sizes[i] *= width;
                }
            }
        }

        return _columnStates;
    }

    void applyColumnStates(MemoryJTable$ColumnStates columnStates)
    {
        changingColumns = true;
        try
        {
            // Visibility is synced before moving, so moveColumns works on the final set of view
            // columns. Without stored states, positions come from the model's initial positions or
            // the identity order.
            if (columnStates.isInitialised())
            {
                syncColumnVisibility(columnStates.positions);
                moveColumns(columnStates.positions);
            }
            else
            {
                TableModel model = getModel();
                int[] positions;

                if(model instanceof ColumnPositionsTableModel) {//for table model gives initial positions
                    positions = ((ColumnPositionsTableModel)model).getInitialPositions();
                } else {
                    positions = new int[getModel().getColumnCount()];
                    for (int i = 0; i < positions.length; i++) {
                        positions[i] = i;
                    }
                }

                syncColumnVisibility(positions);
                moveColumns(positions);
            }
        }
        finally
        {
            changingColumns = false;
        }

        // force a resize
        prevWidth = -1;
        doLayout();
	}

	@Override
	public void doLayout()
    {
        if (getWidth() != prevWidth) {
            prevWidth = getWidth();

            // Stored sizes take precedence. Without them, layoutColumns chooses the widths.
            if (columnStates != null && columnStates.isInitialised()) {
                applyColumnSizes(fixedWidthColumns, columnStates.sizes);
            } else {
                layoutColumns();
            }
                super.doLayout();
        } else {
            super.doLayout();
        }
    }

	private void syncColumnVisibility(int[] positions)
	{
		for (int i = 0; i < positions.length; i++)
		{
			int viewIndex = convertColumnIndexToView(i);

			// A negative position hides a visible column. A non-negative one appends a hidden
			// column at the end, and moveColumns then puts it in place.
			if (positions[i] < 0 && viewIndex >= 0) { //remove the column
                getColumnModel().removeColumn(getColumnModel().getColumn(viewIndex));
			} else if (positions[i] >= 0 && viewIndex < 0) { //add the column
                getColumnModel().addColumn(getOrCreateColumn(i));
			}
		}
	}

    private TableColumn getOrCreateColumn(int modelIndex)
    {
        TableColumn column;
        // The new column is watched for width changes but not stored in columns.
        if (columns[modelIndex] == null) {
            column = new TableColumn(modelIndex);
            watchColumn(column);
        } else {
            column =columns[modelIndex];
        }
        return column;
    }

    private void watchColumn(TableColumn column)
    {
        column.addPropertyChangeListener(new ColumnWidthListener(this, column));
    }

	/**
	 * Fixed columns get their stored pixels, which are subtracted from the table width. The others
	 * split the rest in proportion to their sizes. For example, width 600 and sizes [100 fixed,
	 * 100, 300] leave 500 over a total of 400, giving 125 and 375. If every weighted size is 0,
	 * the ratio is NaN and rounds to width 0.
	 */
	final void applyColumnSizes(boolean[] fixedWidthColumns, double[] sizes)
    {
		int mode = getAutoResizeMode();
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        try {
            int width = getWidth();

            // resize fixed width columns, get total for weighted resizing
            double total = 0.0;

            for (int viewIndex = 0; viewIndex < getColumnCount(); viewIndex++)
            {
                TableColumn column = getColumnModel().getColumn(viewIndex);

                if (fixedWidthColumns != null && column.getModelIndex() < fixedWidthColumns.length && fixedWidthColumns[column.getModelIndex()]) {
                    int size = (int) Math.round(sizes[column.getModelIndex()]);
                    column.setPreferredWidth(size);
                    width -= size;
                } else {
                    total += sizes[column.getModelIndex()];
                }
            }

            // apply all weights
            for (int c = 0; c < getColumnCount(); c++)
            {
                TableColumn column = getColumnModel().getColumn(c);
                if (fixedWidthColumns == null || column.getModelIndex() >= fixedWidthColumns.length || !fixedWidthColumns[column.getModelIndex()]) {
                    column.setPreferredWidth((int) Math.round(sizes[column.getModelIndex()] / total * width));
                }
            }
        } finally {
            setAutoResizeMode(mode);
        }
    }

    /**
     * Needs attached states, otherwise it throws NullPointerException. Listeners are told with a
     * null column model.
     */
    public void resetColumns()
    {
        columnStates.reset();
        columnStates.fireStateChange(null);
    }

    /**
     * Sets default widths when no stored sizes exist. It runs from doLayout each time the width
     * changes.
     */
    protected abstract void layoutColumns();

    private void moveColumns(int[] positions) {
        try {
            int count = 0;
            // A move shifts other columns, so passes repeat, up to one per column. For positions
            // [2,0,1] from view order 0,1,2: the first pass moves column 0 to view 2, giving
            // 1,2,0, and the second pass finds every column in place. A target outside the view
            // count throws, and the exception is logged.
            do {
                boolean ok = true;
                count++;
                for (int viewIndex = 0; viewIndex < getColumnCount(); viewIndex++) {
                    TableColumn col = getColumnModel().getColumn(viewIndex);

                    if (positions[col.getModelIndex()] != viewIndex) {
                        getColumnModel().moveColumn(viewIndex, positions[col.getModelIndex()]);
                        ok = false;
                    }
                }
                if (ok) {
                    return;
                }
            } while (count < getColumnCount());
            logger.info("Gave up trying to move " + columnStatesProperty + " columns to postions: " + Arrays.toString(positions));
        } catch (RuntimeException exception) {
            logger.log(Level.INFO, "Unexpected error moving " + columnStatesProperty + " columns to postions: " + Arrays.toString(positions), exception);
        }
    }

    void recordColumnWidth(TableColumn column)
    {
        // The first recorded change snapshots every column's current width and position before
        // this column's entry is overwritten. Needs attached states.
        if (!columnStates.isInitialised()) {
            columnStates.init(this);
        }

        columnStates.sizes[column.getModelIndex()] = column.getPreferredWidth();
        columnStates.fireStateChange(getColumnModel());
    }
}

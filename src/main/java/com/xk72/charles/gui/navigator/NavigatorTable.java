/*
 * Shows a NavigatorSource's table model as a sortable multi-select JTable and maps view rows back
 * to model items, reading each row's item at column -1. Selection changes flow from the selection
 * model through valueChanged into fireStateChanged. Selecting converts model indices to view rows
 * and queues a ScrollToRowTask; a node not yet in the model goes to the SelectionTracker.
 */
package com.xk72.charles.gui.navigator;

import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.DurationTableCellRenderer;
import com.xk72.charles.gui.session.tables.HighlightTableCellRenderer;
import com.xk72.charles.gui.session.tables.ResponseCodeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeTableCellRenderer;
import com.xk72.charles.gui.session.tables.SizeValue;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.gui.session.tables.TransactionIconTableCellRenderer;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.lang.reflect.Array;
import java.util.Date;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Navigator implementation for JTable.
 */
public abstract class NavigatorTable<T> extends Navigator<T> implements ListSelectionListener {
   /**
    * Model column indices, taken as TransactionField ordinals, of the columns that share the
    * leftover width in layoutColumns.
    */
   static final int[] columnFields = new int[]{TransactionField.HOST.ordinal(), TransactionField.PATH.ordinal(), TransactionField.STATUS.ordinal(), TransactionField.INFO.ordinal(),};
   /**
    * The share of leftover width for each columnFields entry, matched by position; the shares sum
    * to 1.0.
    */
   static final float[] columnWidths = new float[]{0.2f, 0.4f, 0.1f, 0.3f};

   private static final String SEPARATOR = " ";
   /**
    * Sample values that getPlaceholder hands out for measuring fixed columns; they are only
    * rendered, never put in the model.
    */
   static final Integer PLACEHOLDER_INTEGER = 999;
   private static final String CONNECT_METHOD = "CONNECT";
   static final Date PLACEHOLDER_DATE = new Date();
   static final Long PLACEHOLDER_LONG = 99999L;
   static final SizeValue PLACEHOLDER_SIZE = new SizeValue(1023L);
   private static final int LIMIT = 5;

   protected MemoryJTable table;
   protected NavigatorSource<T> model;
   private final Class<T> itemClass;

   public NavigatorTable(final NavigatorSource<T> tsource, Class<T> itemClass) {
      super(tsource);
      this.model = tsource;
      this.itemClass = itemClass;

      final TableModel tmodel = tsource.getTableModel();

      // Column 0 and every column of class Boolean, Date, Integer, Long or SizeValue is flagged
      // fixed, which are the same classes getPlaceholder has a value for.
      boolean[] fixedColumns = new boolean[tmodel.getColumnCount()];
      for (int i = 0; i < fixedColumns.length; i++) {
         Class<?> clz = tmodel.getColumnClass(i);
         fixedColumns[i] = (i == 0) ||
               (clz.equals(Boolean.class) ||
                     clz.equals(Date.class) ||
                     clz.equals(Integer.class) ||
                     clz.equals(Long.class) ||
                     clz.equals(SizeValue.class));
      }

      table = new NavigatorJTable(this, tmodel, fixedColumns, tsource.getRowSorter(), "NavigatorJTable.TABLE_COLUMN_STATES");

      table.setDefaultRenderer(Object.class, new HighlightTableCellRenderer());
      table.setDefaultRenderer(Transaction.class, new TransactionIconTableCellRenderer());
      table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
      table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
      table.setDefaultRenderer(Long.class, new DurationTableCellRenderer());
      table.setDefaultRenderer(SizeValue.class, new SizeTableCellRenderer());
      table.setDefaultRenderer(Integer.class, new ResponseCodeTableCellRenderer());

      // Passes the model indices of the INFO and PATH columns, found by header name; the model
      // must have both, as getColumn throws for an unknown identifier.
      table.addMouseListener(new DoubleClickDetailListener(table.getColumn(TransactionField.INFO.getName()).getModelIndex(), table.getColumn(TransactionField.PATH.getName()).getModelIndex()));

      TableUtils.configureTable(table);

      table.putClientProperty(NAVIGATOR_KEY, this);

      table.setRowSelectionAllowed(true);
      table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      // Every selection change reaches valueChanged, which fires this navigator's change
      // listeners.
      table.getSelectionModel().addListSelectionListener(this);

      table.setRowHeight(Math.max(table.getRowHeight(), 20));

      // add drag and drop capability
      UIUtils.configureTable(table);

      table.setDragEnabled(true);
      table.setDropMode(DropMode.ON_OR_INSERT);
   }

   /**
    * Gives a sample value for the classes flagged fixed in the constructor and null for the rest;
    * layoutColumns renders it to size those columns.
    */
   private Object getPlaceholder(Class<?> clz) {
      if (clz.equals(Integer.class))
         return PLACEHOLDER_INTEGER;
      else if (clz.equals(Long.class))
         return PLACEHOLDER_LONG;
      else if (clz.equals(SizeValue.class))
         return PLACEHOLDER_SIZE;
      else if (clz.equals(Date.class))
         return PLACEHOLDER_DATE;
      else if (clz.equals(Boolean.class))
         return Boolean.TRUE;
      else
         return null;
   }


   @Override
   public JComponent getComponent() {
      return table;
   }

   @Override
   public boolean isNavigable() {
      // A sorted table is never navigable, whatever the selection says.
      return !table.isSorted() && super.isNavigable();
   }

   @Override
   public T getItemAt(int x, int y) {
      int row = table.rowAtPoint(new Point(x, y));
      if (row != -1) {
         // Column -1 asks the model for the row's item; the view row is converted to a model row
         // first because sorting reorders them.
         return (T)table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
      } else {
         return null;
      }
   }

   @Override
   public T[] getSelectedNodes() {
      int[] rows = table.getSelectedRows();
      if (rows.length > 0) {
         // Array.newInstance with itemClass gives an array of the real element type, which a
         // generic T[] cannot create; no selection gives null, not an empty array.
         T[] selected = (T[])Array.newInstance(itemClass, rows.length);
         int i = 0;
         for (int row : rows) {
            selected[i++] = (T)table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
         }
         return selected;
      } else {
         return null;
      }
   }

   @Override
   public boolean selectItem(T node) {
      // find node in table
      int row = model.indexOf(node);
      if (row != -1) {
         // indexOf gives a model index, so it is converted to a view row before selecting.
         row = table.convertRowIndexToView(row);
         table.setRowSelectionInterval(row, row);
         SwingUtilities.invokeLater(new ScrollToRowTask(this, row));
         return true;
      } else {
         // The node is remembered, and the tracker selects it when the source later reports an
         // addition.
         tracker.setSelection(node);
         return false;
      }
   }

   @Override
   public boolean selectItems(T[] nodes) {
      // A single node takes selectItem's path, so it is tracked if not yet present; in a larger
      // set, nodes not found are simply skipped.
      if (nodes.length == 1) {
         return selectItem(nodes[0]);
      }
      boolean found = false;
      table.clearSelection();
      for (Object node : nodes) {
         int row = model.indexOf((T)node);
         if (row != -1) {
            row = table.convertRowIndexToView(row);
            table.addRowSelectionInterval(row, row);
            // A scroll is queued for each found row; the tasks run in order, so the last found row
            // ends up visible.
            SwingUtilities.invokeLater(new ScrollToRowTask(this, row));
            found = true;
         }
      }
      return found;
   }

   @Override
   public void selectRowAt(int x, int y) {
      final int row = table.rowAtPoint(new Point(x, y));
      if (row >= 0) {
         // Leaves the selection alone when the point is already inside it, so a multi-row
         // selection survives.
         if (!table.isRowSelected(row)) {
            table.setRowSelectionInterval(row, row);
         }
      }
   }

   /**
    * Selects the next row after fieldObj (or from the top) whose item matches, wrapping round.
    */
   @Override
   protected <S> boolean selectMatching(NodeTextMatcher<S> matcher, S s, T fieldObj) {
      int rowCount = table.getRowCount();
      int start = 0;
      if (fieldObj != null) {
         int row = model.indexOf(fieldObj);
         if (row != -1) {
            // The search starts just after fieldObj; if fieldObj is null or not found, it starts
            // from row 0.
            start = table.convertRowIndexToView(row) + 1;
         }
      }
      for (int i = 0; i < rowCount; i++) {
         // Wraps round: with 5 rows and fieldObj at view row 3, rows 4, 0, 1, 2 and 3 are tried;
         // at row 4, start 5 becomes row 0. With zero rows the loop is skipped and the method
         // returns false.
         int row = (start + i) % rowCount;
         T item = (T)table.getModel().getValueAt(table.convertRowIndexToModel(row), -1);
         if (matches(matcher, s, item)) {
            table.setRowSelectionInterval(row, row);
            SwingUtilities.invokeLater(new ScrollToRowTask(this, row));
            return true;
         }
      }
      return false;
   }

   public void valueChanged(ListSelectionEvent e) {
      // Adjusting events come while a selection is still being dragged, so listeners fire once per
      // finished selection.
      if (e.getValueIsAdjusting()) {
         return;
      }
      fireStateChanged();
   }

   /**
    * The table: fixed columns fit their placeholder values, and the columns in columnFields share
    * the remaining width by columnWidths.
    */
   static class NavigatorJTable extends MemoryJTable {
      final NavigatorTable<?> navigator;

      NavigatorJTable(NavigatorTable<?> navigator, TableModel tableModel, boolean[] fixedColumns, RowSorter<? extends TableModel> rowSorter, String columnStatesProperty) {
         super(tableModel, fixedColumns, rowSorter, columnStatesProperty);
         this.navigator = navigator;
      }

      @Override
      protected void layoutColumns() {
         int width = getWidth();
         for (int viewIndex = 0; viewIndex < getColumnCount(); viewIndex++) {
            TableColumn column = getColumnModel().getColumn(viewIndex);
            int modelIndex = column.getModelIndex();
            Class<?> clz = getModel().getColumnClass(modelIndex);
            Object placeholder = navigator.getPlaceholder(clz);
            // Column 0 is sized this way even with a null placeholder, so its width then comes
            // from rendering null and from its header.
            if (modelIndex == 0 || placeholder != null) {
               Component c = getDefaultRenderer(clz).getTableCellRendererComponent(this, placeholder, false, false, 0, viewIndex);
               // The width is the wider of the rendered sample and the header, plus 8 pixels of
               // padding.
               int size = Math.max(c.getPreferredSize().width, getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, column.getHeaderValue(), false, false, -1, viewIndex).getPreferredSize().width) + 8;
               column.setPreferredWidth(size);
               width -= size;
            }
         }
         for (int i = 0; i < columnFields.length; i++) {
            int viewIndex = convertColumnIndexToView(columnFields[i]);
            // A hidden column gives -1 and is skipped. For example, a table 1000 wide with 300
            // taken by fixed columns leaves 700: HOST 140, PATH 280, STATUS 70, INFO 210.
            if (viewIndex >= 0) {
               getColumnModel().getColumn(viewIndex).setPreferredWidth(Math.round(width * columnWidths[i]));
            }
         }
      }
   }
}

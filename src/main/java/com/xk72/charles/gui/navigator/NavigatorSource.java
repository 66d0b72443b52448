package com.xk72.charles.gui.navigator;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;

/**
 * A navigation source shown as a table; indexOf gives the model row of an item, or -1.
 */
public interface NavigatorSource<T> extends NavigationSource<T> {
   TableModel getTableModel();

   RowSorter<? extends TableModel> getRowSorter();

   /**
    * -1 when absent; map the row through getRowSorter to get the view row.
    */
   int indexOf(T item);
}

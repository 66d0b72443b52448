/*
 * Table model that lists find hits as rows of row number, containing node, where label and start
 * time. It is backed by a list that setHits replaces as a whole.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.model.SizedNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class HitsTableModel extends AbstractTableModel {
  private static final String DATE_PATTERN = "dd MMM yyyy HH:mm:ss.S";
  
  private List<ModelNodeHit> hits;
  
  public HitsTableModel() {
    this.hits = new ArrayList<ModelNodeHit>();
  }
  
  public HitsTableModel(List<ModelNodeHit> hits) {
    // Uses the given list as is, without copying it.
    this.hits = hits;
  }
  
  public void setHits(List<ModelNodeHit> hits) {
    this.hits = hits;
    // Notifies listeners so an attached table rereads all of its rows.
    fireTableDataChanged();
  }
  
  @Override
  public int getRowCount() {
    return hits.size();
  }

  @Override
  public int getColumnCount() {
    return 4;
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    switch (columnIndex) {
    // #
    case 0:
      return Integer.class;
    // URL
    case 1:
      return String.class;
    // Where
    case 2:
      return String.class;
    // Time
    case 3:
      return String.class;
    default:
      return null;
    }
  }
  
  @Override
  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
    // #
    case 0:
      return "#";
    // URL
    case 1:
      return "URL";
    // Where
    case 2:
      return "Where";
    // Time
    case 3:
      return "Time";
    default:
      return null;
    }
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ModelNodeHit hit = hits.get(rowIndex);
    switch (columnIndex) {
      // Row Object
      case -1:
          // Column -1 is not a display column; it hands back the hit itself for callers that need
          // the row object.
          return hit;
      // #
      case 0:
          // Row numbers are 1-based for display, so row index 0 shows as 1.
          return rowIndex + 1;
      // URL
      case 1:
          return hit.getNode().toString();
      // Where
      case 2:
          // The hit's toString gives the HTML label with the where part, offset and text snippet.
          return hit.toString();
      // Time
      case 3:
          if (hit.getNode() instanceof SizedNode)
              return new SimpleDateFormat(DATE_PATTERN).format(((SizedNode)hit.getNode()).getStartTime());
          else
              return "-";
      default:
          return null;
    }
  }
}

/*
 * Shows a transaction's validation messages in a tree table and turns a click on a message into a
 * selection of the matching place in the response body. setNodes remembers the transaction being
 * shown. The click listener takes the clicked row's message, findMessageHit turns its line and
 * column into character offsets by walking line separators, and the resulting hit goes to the
 * parent selector.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.DoubleClickDetailListener;
import com.xk72.charles.gui.lib.TreeUtils;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.DefaultMutableTreeNode;

public class ValidatorMessageTextPanel extends GeneralPanel {

  /**
   * "\r\n" must stay before "\r": when both match at the same index, indexOfAnyLineEnd keeps the
   * earlier entry, so the two-character separator wins.
   */
  private static final String[] LINE_SEPARATORS = {"\n", "\r\n", "\r"};

  public ValidatorMessageTextPanel(GeneralViewerSpec panel, final NodeSelector parentFrame) {
    super(panel);
    DoubleClickDetailListener.reattachDetailListeners(treeTable);
    treeTable.addMouseListener(new ValidatorMessageClickListener(this, parentFrame));
  }

  /**
   * The transaction whose messages are shown, for locating a clicked message.
   */
  private ValidatorTransaction transaction;

  @Override
  public void setNodes(ModelNode[] content) {
    // A null or empty array, or a first node of any other type, clears the transaction, and the
    // click listener then ignores clicks.
    transaction = content != null && content.length > 0 && content[0] instanceof ValidatorTransaction ? (ValidatorTransaction) content[0] : null;
    super.setNodes(content);
    TreeUtils.setExpanded(treeTable.getTree(), true, 1);
  }

  @Override
  public String getTitle() {
    return "Validation";
  }

  // Builds a hit in the response body at the message's line and column
  private static ModelNodeHit findMessageHit(ValidatorTransaction t, ValidatorMessage m) {
    String text = t.getSource().getDecodedResponseBodyAsString();
    // A missing line becomes 0, which falls on the first line. A missing column becomes -1, which
    // selects the whole line.
    int targetLine = m.getLine() != null ? m.getLine() : 0;
    int targetCol = m.getCol() != null ? m.getCol() : -1;

    int line = 1;
    int startIndex = 0;
    int endIndex = indexOfAnyLineEnd(text, LINE_SEPARATORS, startIndex);
    while (targetLine > line && endIndex != -1) {
      line++;
      startIndex = endIndex;
      endIndex = indexOfAnyLineEnd(text, LINE_SEPARATORS, startIndex);
    }

    if (targetLine <= line) {
      if (targetCol != -1) {
        if (startIndex + targetCol < text.length()) {
          return new ModelNodeHit(t, 8, startIndex + targetCol, startIndex + targetCol + 1, text);
        }
        else {
          return new ModelNodeHit(t, 8, startIndex, startIndex + 1, text);
        }
      }
      else {
        // Without a column the whole line is selected, including its separator, because the end
        // index lies past it.
        endIndex = indexOfAnyLineEnd(text, LINE_SEPARATORS, startIndex);
        if (endIndex != -1) {
          return new ModelNodeHit(t, 8, startIndex, endIndex, text);
        }
        else {
          return new ModelNodeHit(t, 8, startIndex, text.length(), text);
        }
      }
    }
    else {
      // Reached when the text has fewer lines than targetLine; an empty hit at offset 0 is
      // returned.
      return new ModelNodeHit(t, 8, 0, 0, text);
    }
  }

  // Returns the index just past the nearest line separator at or after start, or -1 if there is none
  private static int indexOfAnyLineEnd(String content, String[] lineEnds, int start) {
    int endIndex = -1;
    String foundLineEnd = null;
    for (String lineEnd : lineEnds) {
      int lineEndIndex = content.indexOf(lineEnd, start);
      if (lineEndIndex != -1 && (endIndex == -1 || lineEndIndex < endIndex)) {
        foundLineEnd = lineEnd;
        endIndex = lineEndIndex;
      }
    }
    return endIndex + (foundLineEnd != null ? foundLineEnd.length() : 0);
  }

  /**
   * A click on a message row selects the place the message refers to in the response body.
   */
  static class ValidatorMessageClickListener extends MouseAdapter {
    final ValidatorMessageTextPanel panel;
    final NodeSelector parentFrame;

    ValidatorMessageClickListener(ValidatorMessageTextPanel panel, NodeSelector parentFrame) {
      this.panel = panel;
      this.parentFrame = parentFrame;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      int row = panel.treeTable.rowAtPoint(e.getPoint());
      // A negative row means the click missed every row.
      if (row < 0 || panel.transaction == null) {
        return;
      }
      Object node = panel.treeTable.nodeForRow(row);
      // Rows whose user object is not a ValidatorMessage are ignored.
      if (node instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) node).getUserObject() instanceof ValidatorMessage) {
        parentFrame.select(findMessageHit(panel.transaction, (ValidatorMessage) ((DefaultMutableTreeNode) node).getUserObject()));
      }
    }
  }

}

/*
 * Adds Host and Path rows above the validation counts, filled from the first selected node, which
 * must be a Path. A null selection blanks both rows before the counts are refreshed.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

public class PathValidatorDetailPanel extends ValidatorSummaryPanel {

  /**
   * These fields have no initializers because buildNodes runs from the superclass constructor, and
   * an initializer would overwrite them once that constructor returns.
   */
  private DefaultTreeTableNode hostNode;
  private DefaultTreeTableNode pathNode;

  @Override
  protected void buildNodes() {
    hostNode = new DefaultTreeTableNode("Host");
    pathNode = new DefaultTreeTableNode("Path");
    rootNode.add(hostNode);
    rootNode.add(pathNode);
    super.buildNodes();
  }

  @Override
  public void setNodes(ModelNode[] content) {
    if (content != null) {
      Path path = (Path)content[0];
      hostNode.setValue(path.getHost());
      pathNode.setValue(path.getFullPathName());
    }
    else {
      hostNode.setValue("");
      pathNode.setValue("");
    }
    super.setNodes(content);
  }

}

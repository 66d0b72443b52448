/*
 * Detail view for a multi-node selection. It accepts List content and shows it through a
 * ValidatorSummaryPanel with request, warning and error counts.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.frames.GeneralViewFrame;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;

import java.util.List;

public class ValidatorSummaryViewFrame extends GeneralViewFrame {

  public ValidatorSummaryViewFrame(NodeSelector parentFrame) {
    super(parentFrame);
  }

  @Override
  public boolean accepts(Object content) {
    return content instanceof List;
  }

  @Override
  protected GeneralViewerSpec createViewer() {
    return new ValidatorSummaryPanel();
  }

}

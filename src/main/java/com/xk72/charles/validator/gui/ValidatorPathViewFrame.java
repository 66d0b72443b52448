/*
 * Detail view for a Path node in a validation session. It accepts only Path content and shows it
 * through a PathValidatorDetailPanel.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.frames.GeneralViewFrame;
import com.xk72.charles.gui.transaction.general.GeneralViewerSpec;
import com.xk72.charles.model.Path;

public class ValidatorPathViewFrame extends GeneralViewFrame {

  public ValidatorPathViewFrame(NodeSelector parentFrame) {
    super(parentFrame);
  }

  @Override
  public boolean accepts(Object content) {
    return content instanceof Path;
  }

  @Override
  protected GeneralViewerSpec createViewer() {
    return new PathValidatorDetailPanel();
  }

}

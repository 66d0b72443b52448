/*
 * Runs validation over the given nodes and shows its progress in a new session frame registered
 * with the main window. The task stops once that frame has been closed.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.ValidationTask;
import com.xk72.charles.validator.ValidatorTransaction;

public class ValidationSessionTask extends ValidationTask {

  private ValidatorSessionFrame sessionFrame;

  public ValidationSessionTask(ModelNode[] nodes) {
    super(nodes);
  }

  /**
   * This must run before the other hooks, because sessionFrame is only set here.
   */
  @Override
  protected void prepareSession() {
    sessionFrame = new ValidatorSessionFrame(session);
    CharlesFrame.getInstance().addFrame(sessionFrame);
  }

  @Override
  protected boolean shouldContinue() {
    return !sessionFrame.isClosed();
  }

  @Override
  protected void validateTransaction(ValidatorTransaction t) {
    // Refreshing the name recomputes the title's invalid count and percent complete.
    sessionFrame.updateName();
  }

  @Override
  protected void onFinished() {
  }

}

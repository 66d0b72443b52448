/*
 * Menu action that repeats and validates whatever is selected in the session frame's active
 * navigator.
 */
package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.model.ModelNode;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RepeatAndValidateSelectionAction extends AbstractAction {
  final ValidatorSessionFrame frame;

  RepeatAndValidateSelectionAction(ValidatorSessionFrame frame, String name) {
    super(name);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A new action is built on each call so that it takes the selection as it stands at the moment
    // of the click.
    RepeatAndValidateAction repeaterAction = new RepeatAndValidateAction((ModelNode[])frame.activeNavigator().getSelectedNodes());
    repeaterAction.actionPerformed(e);
  }
}

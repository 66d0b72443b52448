/*
 * Gives a "Repeat & Validate" action that starts a ValidationSessionTask over its nodes, set to
 * repeat them before validating.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidationSessionTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RepeatAndValidateAction extends AbstractAction {
    private final ModelNode[] nodes;

    public RepeatAndValidateAction(ModelNode[] nodes) {
        super("Repeat & Validate");
        this.nodes = nodes;
    }

    public RepeatAndValidateAction(ModelNode node) {
        this(new ModelNode[]{node});
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if(nodes != null) {
            ValidationSessionTask task = new ValidationSessionTask(nodes);
            // Setting this before start() is the only difference from ValidateAction, which starts
            // the same task without it.
            task.setRepeatFirst(true);
            task.start();
        }
    }
}

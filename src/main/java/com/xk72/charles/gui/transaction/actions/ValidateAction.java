/*
 * Gives a "Validate" action that starts a ValidationSessionTask over its nodes, without the
 * repeat-first step RepeatAndValidateAction sets.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.validator.gui.ValidationSessionTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ValidateAction extends AbstractAction {
    private final ModelNode nodes[];

    public ValidateAction(ModelNode nodes[]) {
        super("Validate");
        this.nodes = nodes;
    }

    public ValidateAction(ModelNode node) {
        this(new ModelNode[] {
            node
        });
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A null array passed to the array constructor makes the action do nothing.
        if(nodes != null) {
            ValidationSessionTask task = new ValidationSessionTask(nodes);
            task.start();
        }
    }
}

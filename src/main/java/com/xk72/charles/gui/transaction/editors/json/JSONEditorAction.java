package com.xk72.charles.gui.transaction.editors.json;

import com.renleto.CharlesContext;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

/**
 * A JSON editor popup action. A failed edit is reported to the user instead of reaching the event
 * thread.
 */
abstract class JSONEditorAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.editors.json.JSONEditorAction");

    JSONEditorAction(String name) {
        super(name);
    }

    public void actionPerformed(ActionEvent e) {
        try {
            doAction(e);
        } catch (RuntimeException ex) {
            // The stack trace is logged at WARNING, and the user sees only the message.
            logger.log(Level.WARNING, ex.toString(), ex);
            CharlesContext.getInstance().error("Failed to edit JSON: " + ex.getMessage());
        }
    }

    /**
     * Subclasses do the work here. Any RuntimeException they throw is caught by actionPerformed.
     */
    public abstract void doAction(ActionEvent e);
}

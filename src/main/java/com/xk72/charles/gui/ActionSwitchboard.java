/*
 * Maps string keys to a fixed set of shared action holders and one view menu, so menus and
 * toolbars can bind to a slot whose concrete action is attached later. getActionHolder and getMenu
 * resolve keys to the final fields below. isActiveTarget tells whether a switchable component is
 * the frame's currently selected frame. reset detaches every holder's action and resets the view
 * menu, so nothing stays bound from the previous target. The holders are final and never replaced,
 * so references handed out earlier still point at the same slots after a reset.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.ActionContainer;
import com.xk72.charles.gui.lib.ActionHolder;
import com.xk72.charles.gui.lib.ActionSwitchable;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;

public class ActionSwitchboard implements ActionContainer {
    /**
     * Keys accepted by getActionHolder and getMenu; the save, save-as and close slots are matched
     * by the literal strings "save", "saveas" and "close", which have no constants here.
     */
    public static final String CLEAR = "clear";
    public static final String EXPORT = "export";
    public static final String FIND = "find";
    public static final String COMPOSE = "compose";
    public static final String COMPOSE_NEW = "composeNew";
    public static final String FIND_NEXT = "findNext";
    public static final String FIND_PREVIOUS = "findPrevious";
    public static final String REPEAT_TRANSACTION_ACTION = "repeatTransactionAction";
    public static final String ADVANCED_REPEAT_TRANSACTION_ACTION = "advancedRepeatTransactionAction";
    public static final String VALIDATE_TRANSACTION_ACTION = "validateTransactionAction";
    public static final String PUBLISH_TRANSACTION_ACTION = "publishTransactionAction";
    public static final String VIEW = "view";

    /**
     * Each holder carries a display name and a description; its underlying action is attached
     * through setAction, and reset sets it back to null.
     */
    public final ActionHolder clearAction = new ActionHolder("Clear Session", "Clear the current Session");
    public final ActionHolder saveAction = new ActionHolder("Save Session", "Save the current Session");
    public final ActionHolder saveAsAction = new ActionHolder("Save Session As…", "Save the current Session in a new file");
    public final ActionHolder exportAction = new ActionHolder("Export Session…", "Export the current Session");
    public final ActionHolder closeAction = new ActionHolder("Close Session", "Close the current Session");
    public final ActionHolder findAction = new ActionHolder("Find…", "Find text in the current Session");
    public final ActionHolder findNextAction = new ActionHolder("Find Next", "Go to next search result");
    public final ActionHolder findPreviousAction = new ActionHolder("Find Previous", "Go to previous search result");
    public final ActionHolder composeAction = new ActionHolder("Compose…", "Compose a new request based on the selection");
    public final ActionHolder composeNewAction = new ActionHolder("Compose New…", "Compose a new request");
    public final ActionHolder repeatAction = new ActionHolder("Repeat", "Repeat selected requests");
    public final ActionHolder advancedRepeatAction = new ActionHolder("Repeat Advanced…", "Repeat selected requests with options");
    public final ActionHolder validateAction = new ActionHolder("Validate", "Validate selected responses");
    public final ActionHolder publishGistAction = new ActionHolder("Publish Gist", "Publish selected requests and responses as a Gist");

    /**
     * The only menu returned by getMenu, under the VIEW key; it is cleared by its own reset rather
     * than through a holder.
     */
    public final ViewMenu viewMenu = new ViewMenu("View");

    /**
     * Frame queried by isActiveTarget for its selected frame.
     */
    private final CharlesFrame frame;

    public ActionSwitchboard(CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public ActionHolder getActionHolder(String name) {
        if (name == "save") {
            return saveAction;
        } else if (name == "saveas") {
            return saveAsAction;
        } else if (name == "close") {
            return closeAction;
        } else if (name == CLEAR) {
            return clearAction;
        } else if (name == EXPORT) {
            return exportAction;
        } else if (name == FIND) {
            return findAction;
        } else if (name == FIND_NEXT) {
            return findNextAction;
        } else if (name == FIND_PREVIOUS) {
            return findPreviousAction;
        } else if (name == COMPOSE) {
            return composeAction;
        } else if (name == COMPOSE_NEW) {
            return composeNewAction;
        } else if (name == REPEAT_TRANSACTION_ACTION) {
            return repeatAction;
        } else if (name == ADVANCED_REPEAT_TRANSACTION_ACTION) {
            return advancedRepeatAction;
        } else if (name == VALIDATE_TRANSACTION_ACTION) {
            return validateAction;
        } else if (name == PUBLISH_TRANSACTION_ACTION) {
            return publishGistAction;
        } else {
            return null;
        }
    }

    @Override
    public SwitchingMenu getMenu(String name) {
        if (name == VIEW) {
            return viewMenu;
        } else {
            return null;
        }
    }

    @Override
    public boolean isActiveTarget(ActionSwitchable actionSwitchable) {
        return actionSwitchable == frame.getSelectedFrame();
    }

    @Override
    public void reset() {
        saveAction.setAction(null);
        saveAsAction.setAction(null);
        closeAction.setAction(null);
        exportAction.setAction(null);
        clearAction.setAction(null);
        findAction.setAction(null);
        findNextAction.setAction(null);
        findPreviousAction.setAction(null);
        composeAction.setAction(null);
        composeNewAction.setAction(null);
        repeatAction.setAction(null);
        advancedRepeatAction.setAction(null);
        validateAction.setAction(null);
        publishGistAction.setAction(null);

        // Reset last, after all holders are cleared, so the whole switchboard is detached before
        // the next target binds.
        viewMenu.reset();
    }
}

/*
 * Context menu for a multi-node selection in a validation view, offering only a combined
 * repeat-and-validate action plus any sort and expand/collapse items from the base class. It
 * passes no focus manager and no find dialog, and it has no single location.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.transaction.actions.RepeatAndValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;

public class ValidatorMultipleNodePopupMenu extends AbstractModelNodePopupMenu {
    public ValidatorMultipleNodePopupMenu(ModelNode[] nodes, Navigator<?> navigator) {
        super(nodes, navigator, null, null);
    }

    @Override
    protected void prepare(MouseEvent e) {
        add(new RepeatAndValidateAction(nodes));
        addSeparator();
        // If reorder adds nothing, show removes the separator left trailing here.
        addReorder();
    }

    @Override
    protected Location toLocation() {
        // Throws because a group of nodes has no single location, and prepare calls no helper that
        // needs one.
        throw new UnsupportedOperationException();
    }
}

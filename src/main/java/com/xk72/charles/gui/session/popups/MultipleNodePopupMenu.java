/*
 * Context menu for a selection of several nodes, offering the actions that work on a group.
 * prepare adds bulk copy, save and export items, repeat and validate actions, a switch to the
 * other navigator and the base class's reorder, focus, ignore and clear sections. It omits SSL
 * proxying and the tool sections, which work on a single location, so the throwing toLocation is
 * not reached through them. The ignore state instead comes from toLocations, which gathers every
 * node's own location.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.gui.session.tables.TableCellTextSearcher;
import com.xk72.charles.gui.session.trees.SessionTree;
import com.xk72.charles.gui.session.trees.SessionTreeView;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.DiffAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

public class MultipleNodePopupMenu extends AbstractModelNodePopupMenu {
    public MultipleNodePopupMenu(ModelNode[] nodes, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        super(nodes, navigator, focusManager, findDialog);
    }

    @Override
    protected void prepare(MouseEvent e) {
        // Diff is offered only for exactly two nodes that are both transactions; three
        // transactions, or a host and a transaction, get no Diff item.
        if (nodes.length == 2 && nodes[0] instanceof Transaction && nodes[1] instanceof Transaction) {
            add(new DiffAction(nodes));
        }
        add(new CopyURLsAction(nodes));
        add(new SaveTransactionsAction(nodes));
        add(new ExportAction(nodes));
        addSeparator();
        add(new RepeatAction(nodes));
        add(new AdvancedRepeatAction(nodes));
        add(new ValidateAction(nodes));
        add(new PublishAction(nodes));
        addSeparator();
        // Sequence-style navigators offer a switch to the structure view and the structure tree
        // offers a switch to the sequence view; other navigators get neither.
        if (navigator instanceof TableCellTextSearcher || navigator instanceof SessionTreeView) {
            add(new SwitchStructureNavigatorAction(nodes, navigator));
        } else if (navigator instanceof SessionTree) {
            add(new SwitchSequenceNavigatorAction(nodes, navigator));
        }
        addSeparator();
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();
        addSeparator();
        addClear();
        addClearOthers();
    }

    @Override
    protected Location toLocation() {
        // There is no single location for a group, so callers must use toLocations.
        throw new UnsupportedOperationException();
    }

    /**
     * Nodes without a location are skipped, so the list can be shorter than the selection or
     * empty; the Ignore checkbox is ticked if any of these locations is ignored.
     */
    @Override
    protected Collection<Location> toLocations() {
        Collection<Location> result = new ArrayList<Location>();
        for (ModelNode node : nodes) {
            Location location = node.toLocation();
            if (location != null)
                result.add(location);
        }
        return result;
    }
}

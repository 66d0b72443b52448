/*
 * Context menu for a path node under a host. It follows the same layout as the host menu: copy,
 * save, export and find items, repeat and compose actions, then the base class's reorder, focus,
 * ignore and clear sections, an optional SSL proxying section and the tool sections. Its location
 * comes from the path itself, so the ignore and tool checkboxes reflect that path rather than the
 * whole host.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.CopyURLsAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PathComposeAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveTransactionsAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.model.Path;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpUtils;

import java.awt.event.MouseEvent;

public class PathPopupMenu extends AbstractModelNodePopupMenu {
    private final Path path;

    public PathPopupMenu(Path path, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        super(path, navigator, focusManager, findDialog);
        this.path = path;
    }

    @Override
    protected void prepare(MouseEvent e) {
        add(new CopyURLAction(path));
        add(new CopyURLsAction(path));
        add(new SaveTransactionsAction(path));
        add(new ExportAction(nodes));
        // The find item appears only when a find dialog was supplied.
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, path));
        }
        addSeparator();
        add(new RepeatAction(path));
        add(new AdvancedRepeatAction(path));
        add(new PathComposeAction(path));
        add(new ValidateAction(path));
        add(new PublishAction(path));
        addSeparator();
        // A separator follows the reorder section only when it produced items.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();
        addSeparator();
        addClear();
        addClearOthers();
        // Unlike the host menu, only the parent host's protocol decides here, and the tunnel flag
        // is not consulted; the null check runs before the scheme test.
        if (path.getHost().getProtocol() != null && HttpUtils.isHttpsScheme(path.getHost().getProtocol())) {
            addSeparator();
            addSSLProxyingSelector();
        }
        // Trailing separators left over when no tools are registered are removed by show.
        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    @Override
    protected Location toLocation() {
        return path.toLocation();
    }
}

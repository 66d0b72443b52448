/*
 * Context menu for a single host node in the session tree. prepare adds copy, save, export and
 * find items first, then repeat and compose actions, then the base class's reorder, focus, ignore
 * and clear sections, and SSL proxying when it applies, and ends with the selecting and using
 * tools. Its location comes straight from the host, so every location-based helper in the base
 * class works for it.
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
import com.xk72.charles.model.Host;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpUtils;

import java.awt.event.MouseEvent;

public class HostPopupMenu extends AbstractModelNodePopupMenu {
    private final Host host;

    public HostPopupMenu(Host host, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        super(host, navigator, focusManager, findDialog);
        this.host = host;
    }

    @Override
    protected void prepare(MouseEvent e) {
        add(new CopyURLAction(host));
        add(new CopyURLsAction(host));
        add(new SaveTransactionsAction(host));
        add(new ExportAction(nodes));
        // The find item is skipped when no find dialog was supplied.
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, host));
        }
        addSeparator();
        add(new RepeatAction(host));
        add(new AdvancedRepeatAction(host));
        add(new PathComposeAction(host));
        add(new ValidateAction(host));
        add(new PublishAction(host));
        addSeparator();
        // The separator after the reorder section is added only when that section produced items,
        // so there is no empty section.
        if (addReorder()) {
            addSeparator();
        }
        addFocus();
        addIgnore();
        addSeparator();
        addClear();
        addClearOthers();
        // The && binds tighter than ||, so SSL proxying is offered for an HTTPS scheme or for a
        // host whose tunnel flag is true; the null check avoids unboxing a missing tunnel flag.
        if (HttpUtils.isHttpsScheme(host.getProtocol()) || host.getTunnel() != null && host.getTunnel()) {
            addSeparator();
            addSSLProxyingSelector();
        }
        // If the closing sections add nothing, show removes these trailing separators.
        addSeparator();
        addSelectingTools();
        addSeparator();
        addUsingTools();
    }

    @Override
    protected Location toLocation() {
        return host.toLocation();
    }
}

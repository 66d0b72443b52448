/*
 * Context menu for a single transaction. The mouse-driven prepare delegates to prepare(boolean),
 * whose flag lets a caller leave out the node-level sections (reorder, focus, ignore, clear, SSL
 * and tools) and keep only the transaction-specific items. Those items cover copying and saving
 * request and response bodies, find and export, compose, repeat, validate and publish, terminating
 * a live transaction, and view-as content type menus. The menu's location comes from the
 * transaction, so the tool checkboxes reflect its URL.
 */
package com.xk72.charles.gui.session.popups;

import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.session.tables.TableCellTextSearcher;
import com.xk72.charles.gui.session.trees.SessionTree;
import com.xk72.charles.gui.session.trees.SessionTreeView;
import com.xk72.charles.gui.transaction.actions.AdvancedRepeatAction;
import com.xk72.charles.gui.transaction.actions.CopyToClipboardAction;
import com.xk72.charles.gui.transaction.actions.CopyURLAction;
import com.xk72.charles.gui.transaction.actions.ExportAction;
import com.xk72.charles.gui.transaction.actions.PublishAction;
import com.xk72.charles.gui.transaction.actions.RepeatAction;
import com.xk72.charles.gui.transaction.actions.SaveBodyAction;
import com.xk72.charles.gui.transaction.actions.SaveWebSocketMessagesAction;
import com.xk72.charles.gui.transaction.actions.SwitchSequenceNavigatorAction;
import com.xk72.charles.gui.transaction.actions.SwitchStructureNavigatorAction;
import com.xk72.charles.gui.transaction.actions.TerminateAction;
import com.xk72.charles.gui.transaction.actions.TransactionComposeAction;
import com.xk72.charles.gui.transaction.actions.ValidateAction;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.Transaction;
import com.xk72.net.Location;
import com.xk72.proxy.http.HttpUtils;

import java.awt.event.MouseEvent;

public class TransactionPopupMenu extends AbstractModelNodePopupMenu {
    final Transaction transaction;

    public TransactionPopupMenu(Transaction transaction, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        super(transaction, navigator, focusManager, findDialog);
        this.transaction = transaction;
    }

    @Override
    protected void prepare(MouseEvent e) {
        // Menus opened by a mouse event always include the node-level sections.
        prepare(true);
    }

    /**
     * When includeNodeActions is false, only the transaction's own items and the navigator switch
     * are added.
     */
    protected void prepare(boolean includeNodeActions) {
        // A transaction whose parent is an EditableTransaction gets no items at all, so show
        // leaves the popup hidden.
        if (isParentEditable()) return;
        add(new CopyURLAction(transaction));
        add(new CopyToClipboardAction.CurlCommand(transaction));
        // The request copy and save items are left out when the request is empty, while the
        // response items below are always added and only greyed out when the response is empty.
        if (transaction.getRequestSize() > 0)
            add(new CopyToClipboardAction.Request(transaction));
        CopyToClipboardAction.Response responseCopyItem = new CopyToClipboardAction.Response(transaction);
        responseCopyItem.setEnabled(transaction.getResponseSize() > 0);
        add(responseCopyItem);
        if (transaction.getRequestSize() > 0)
            add(new SaveBodyAction.Request(transaction));
        SaveBodyAction.Response responseSaveItem = new SaveBodyAction.Response(transaction);
        responseSaveItem.setEnabled(transaction.getResponseSize() > 0);
        add(responseSaveItem);
        // Boolean.TRUE.equals treats a null WebSocket flag as false without unboxing it.
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            add(new SaveWebSocketMessagesAction(transaction));
        }
        if (findDialog != null) {
            add(new FindInNodesAction(findDialog, transaction));
        }
        add(new ExportAction(transaction));
        addSeparator();
        add(new TransactionComposeAction(transaction));
        add(new RepeatAction(transaction));
        add(new AdvancedRepeatAction(transaction));
        add(new ValidateAction(transaction));
        add(new PublishAction(transaction));
        // Terminate is offered only while the transaction has an interruptable channel, that is,
        // while it can still be cut off.
        if (transaction.getInterruptableChannel() != null) {
            add(new TerminateAction(transaction));
        }
        addSeparator();

        // Both view-as menus share one provider built on this menu.
        TransactionPopupMenuProvider provider = new TransactionPopupMenuProvider(this);
        add(ViewAsTypeMenu.createRequestMenu(provider));
        add(ViewAsTypeMenu.createResponseMenu(provider));
        // The content type manager is added like any other LocationUsingTool, so its checkbox
        // reflects whether it uses this transaction's location.
        addLocationUsingTool(new TransactionViewerContentTypeManager());

        // The separator is added only together with a switch item, so navigators of other types
        // leave no empty section.
        if (navigator instanceof TableCellTextSearcher || navigator instanceof SessionTreeView) {
            addSeparator();
            add(new SwitchStructureNavigatorAction(transaction, navigator));
        } else if (navigator instanceof SessionTree) {
            addSeparator();
            add(new SwitchSequenceNavigatorAction(transaction, navigator));
        }
        if (includeNodeActions) {
            addSeparator();
            if (addReorder()) {
                addSeparator();
            }
            addFocus();
            addIgnore();
            addSeparator();
            addClear();
            addClearOthers();
            // SSL proxying is offered only when the transaction's protocol is known and has an
            // HTTPS scheme.
            if (transaction.getProtocol() != null && HttpUtils.isHttpsScheme(transaction.getProtocol())) {
                addSeparator();
                addSSLProxyingSelector();
            }
            addSeparator();
            addSelectingTools();
            addSeparator();
            addUsingTools();
        }
    }

    /**
     * Checked before anything is added, so it decides whether the menu is shown at all.
     */
    private boolean isParentEditable() {
        return transaction.getParent() instanceof EditableTransaction;
    }

    @Override
    protected Location toLocation() {
        return transaction.toLocation();
    }
}

package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.EditorPane;
import com.xk72.charles.gui.transaction.frames.ViewFrame;
import com.xk72.charles.gui.transaction.general.GeneralPanel;
import com.xk72.charles.gui.transaction.general.GeneralSectionViewer;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

/**
 * The General tab, subclass editor tabs, and Cancel/Abort/Execute buttons. Subclasses must set
 * requestViewer. responseViewer may stay null, and every use checks it.
 */
abstract class BreakpointsTabPane extends ViewFrame {
    private final JPanel contentPanel = new JPanel();
    protected JTabbedPane tabbedPane;
    protected EditorPane requestViewer;
    protected EditorPane responseViewer;
    private final GeneralPanel generalViewer;

    /**
     * Subclass constructors run after this, so their tabs come after General and requestViewer is
     * null until then.
     */
    protected BreakpointsTabPane(NodeSelector parent) {
        super(parent);
        contentPanel.setLayout(new BorderLayout());
        tabbedPane = new JTabbedPane();
        UIUtils.configureScopeBarTabs(tabbedPane);
        generalViewer = new GeneralPanel(new GeneralSectionViewer());
        tabbedPane.add(generalViewer.getView(), generalViewer.getTitle());
        contentPanel.add(tabbedPane, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new MigLayout("ins r, center"));
        JButton cancelButton = new JButton("Cancel");
        JButton abortButton = new JButton("Abort");
        JButton executeButton = new JButton("Execute");
        buttonPanel.add(cancelButton, "wmin button");
        buttonPanel.add(abortButton, "wmin button");
        buttonPanel.add(executeButton, "wmin button");
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        cancelButton.addActionListener(new CancelActionListener(this));
        abortButton.addActionListener(new AbortActionListener(this));
        executeButton.addActionListener(new ExecuteActionListener(this));
        executeButton.setDefaultCapable(true);
    }

    @Override
    public boolean accepts(Object userObject) {
        return userObject instanceof BreakpointHit;
    }

    /**
     * Chooses the request or response viewer by the hit's type, then releases the hit.
     */
    final void execute() {
        BreakpointHit hit = (BreakpointHit) getCurrent();
        if (hit != null) {
            if (hit.getType() == BreakpointHit.REQUEST_TYPE) {
                if (!requestViewer.canClose()) {
                    return;
                }
            } else {
                if (!responseViewer.canClose()) {
                    return;
                }
            }
            // notifyAll requires the hit's monitor. setReleased notifies listeners inside the
            // lock, so the frame drops the hit before woken waiters can reacquire it.
            synchronized (hit) {
                hit.setReleased(true);
                hit.notifyAll();
            }
        }
    }

    @Override
    protected void addMenuItems(ViewMenu menu) {
    }

    @Override
    protected void loadContent(Object node) {
        BreakpointHit hit = (BreakpointHit) node;
        // Every viewer gets the same one-element array.
        ModelNode[] nodes = new ModelNode[]{hit.getTransaction()};
        generalViewer.setNodes(nodes);
        requestViewer.setNodes(nodes);
        if (responseViewer != null) {
            responseViewer.setNodes(nodes);
        }
    }

    @Override
    public Component getComponent() {
        return contentPanel;
    }

    @Override
    public boolean canClose() {
        if (!super.canClose()) {
            return false;
        }
        if (!requestViewer.canClose()) {
            return false;
        }
        if (responseViewer != null && !responseViewer.canClose()) {
            return false;
        }
        return true;
    }

    /**
     * The response viewer is optional, so it is reset only when present.
     */
    @Override
    public void reset() {
        super.reset();
        requestViewer.reset();
        if (responseViewer != null) {
            responseViewer.reset();
        }
    }
}

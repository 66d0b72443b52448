package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.MemoryJSplitPane;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.navigator.NavigatorTreePanel;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.frames.TransactionViewFrame;
import com.xk72.charles.gui.transaction.frames.ViewFrame;
import com.xk72.charles.model.ModelNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The left tree lists breakpoint hits. The right panel shows the editor for a pending hit, or the
 * finished transaction once the hit is released.
 */
public class BreakpointsFrame extends SavableJPanel implements NodeSelector, ChangeListener {
    private static final String DIVIDER_LOCATION_KEY = "BreakpointsFrame.DIVIDER_LOCATON";
    private BreakpointsTabPane requestBreakpointViewPanel;
    private BreakpointsTabPane responseBreakpointViewPanel;
    private TransactionViewFrame transactionViewFrame;
    private JSplitPane splitPane;
    private JPanel rightPanel;
    BreakpointsTreeBuilder builder;
    private ViewFrame currentViewPanel;
    NavigatorTreePanel<BreakpointHit> sequenceNav;

    public BreakpointsFrame() {
        super("Breakpoints");
        buildLayout();
    }

    private void buildLayout() {
        requestBreakpointViewPanel = new RequestBreakpointViewPanel(this);
        responseBreakpointViewPanel = new BreakpointsEditPanel(this);
        transactionViewFrame = new TransactionViewFrame(this);
        splitPane = new MemoryJSplitPane(JSplitPane.HORIZONTAL_SPLIT, DIVIDER_LOCATION_KEY, 250);
        add(splitPane, BorderLayout.CENTER);
        builder = new BreakpointsTreeBuilder();
        sequenceNav = new BreakpointsTreePanel(builder);
        sequenceNav.addChangeListener(new BreakpointsFrameSelectionListener(this));
        JScrollPane sp = new JScrollPane(sequenceNav.getComponent());
        splitPane.add(sp);
        rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());
        splitPane.add(rightPanel);
        splitPane.validate();
    }

    @Override
    public Component getInitialFocusComponent() {
        return null;
    }

    @Override
    protected void saveToFile(File file) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support saving");
    }

    @Override
    public boolean select(ModelNode node) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
    }

    @Override
    public void select(ModelNodeHit hit) {
        throw new UnsupportedOperationException("BreakpointsFrame does not support select node");
    }

    /**
     * The frame listens to each hit so that releasing the hit removes it from the tree.
     */
    public synchronized void addBreakpoint(BreakpointHit breakpoint) {
        builder.addBreakpoint(breakpoint);
        breakpoint.addChangeListener(this);

        // shift selection to the first added breakpoint
        if (builder.size() == 1) {
            sequenceNav.selectItem(breakpoint);
        }
    }

    /**
     * When the last hit is removed the frame closes itself. A vetoed close is ignored, which
     * leaves the frame open and empty.
     */
    public synchronized void removeBreakpoint(BreakpointHit breakpoint) {
        builder.removeBreakpoint(breakpoint);
        breakpoint.removeChangeListener(this);

        if (builder.isEmpty()) {
            try {
                setClosed(true);
            } catch (PropertyVetoException e) {
                // ignore
            }
        }
    }

    /**
     * Hits only fire on setReleased, so any change means the hit is finished.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        removeBreakpoint((BreakpointHit) e.getSource());
    }

    /**
     * A released hit shows its transaction. A pending request hit gets the request editor. Any
     * other type gets the response panel.
     */
    final void showBreakpoint(BreakpointHit hit) {
        if (hit.isReleased()) {
            transactionViewFrame.show(hit.getTransaction());
            setCurrentViewPanel(transactionViewFrame);
        } else if (hit.getType() == BreakpointHit.REQUEST_TYPE) {
            requestBreakpointViewPanel.show(hit);
            setCurrentViewPanel(requestBreakpointViewPanel);
        } else {
            responseBreakpointViewPanel.show(hit);
            setCurrentViewPanel(responseBreakpointViewPanel);
        }
    }

    public void clear() {
        clearRightPanel();
    }

    /**
     * Nulling the current panel makes the next setCurrentViewPanel always swap its component in.
     */
    private void clearRightPanel() {
        rightPanel.removeAll();
        rightPanel.validate();
        rightPanel.repaint();
        requestBreakpointViewPanel.reset();
        responseBreakpointViewPanel.reset();
        currentViewPanel = null;
    }

    public ViewFrame getCurrentViewPanel() {
        return currentViewPanel;
    }

    /**
     * currentViewPanel changes even when the old panel's canClose is false. In that case the
     * displayed component stays as it was.
     */
    public void setCurrentViewPanel(ViewFrame newVp) {
        ViewFrame vp = currentViewPanel;
        if (vp != newVp) {
            currentViewPanel = newVp;
            if (vp == null || vp.canClose()) {
                rightPanel.removeAll();
                rightPanel.add(newVp.getComponent(), BorderLayout.CENTER);
                rightPanel.validate();
                rightPanel.repaint();
            }
        }
    }
}

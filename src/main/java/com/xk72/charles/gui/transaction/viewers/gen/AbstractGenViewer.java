/*
 * Base for viewers that render through a shared EditorPaneHelper. Views are created by asking the
 * helper to show a text, clearing shows null, and mouse listeners go to the helper's text
 * component. Find hits with location code 2 or 8 score 0 and are then selected on the Swing event
 * thread through a HitSelector.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public abstract class AbstractGenViewer extends AbstractScrollPaneTransactionViewer {
    protected EditorPaneHelper host;

    public AbstractGenViewer(EditorPaneHelper host) {
        this.host = host;
    }

    @Override
    public void clear() {
        super.clear();
        host.showText(null);
    }

    protected ViewerContent createView(String title) {
        return host.showText(title);
    }

    @Override
    public Integer getHitScore(ModelNodeHit hit) {
        Integer p = null;
        int where = hit.getWhere();
        // Every other location code yields null.
        if (where == 2 || where == 8) p = 0;
        return p;
    }

    @Override
    public void onNodeHit(final ModelNodeHit hit) {
        // Selection is queued on the Swing event thread rather than done inside this call.
        SwingUtilities.invokeLater(new HitSelector(this, hit));
    }

    @Override
    public void addMouseListener(MouseListener listener) {
        this.host.getTextComponent().addMouseListener(listener);
    }
}

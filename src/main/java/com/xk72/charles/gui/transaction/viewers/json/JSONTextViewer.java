/*
 * Shows a body as formatted JavaScript text in an editor pane and selects the text of find hits.
 * Selection is queued onto the event thread through ModelNodeHitSelector, which works on this
 * viewer's editor field.
 */
package com.xk72.charles.gui.transaction.viewers.json;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.EditorPaneHelper;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptEditor;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerContent;
import com.xk72.charles.model.Transaction;
import com.xk72.util.JavascriptFormatter;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public class JSONTextViewer extends AbstractJSONViewer {
    protected EditorPaneHelper viewer;

    public JSONTextViewer() {
        this(false);
    }

    public JSONTextViewer(boolean line_wrap) {
        viewer = new JavaScriptEditor(line_wrap);
    }

    @Override
    public String getTitle() {
        return "JSON Text";
    }

    @Override
    public ViewerContent createContent(Transaction transaction, int role) {
        String text = getBodyText(transaction, role);
        text = JavascriptFormatter.format(text);
        // If formatting gives null, no content is returned rather than an empty editor.
        if(text != null) return viewer.showText(text);
        return null;
    }

    @Override
    public Integer getHitScore(ModelNodeHit hit) {
        // Only hits whose location code is 2 or 8 get a score, 0. Every other hit gets null.
        return hit.getWhere() == 2 ||
               hit.getWhere() == 8
             ? 0
             : null;
    }

    @Override
    public void onNodeHit(ModelNodeHit hit) {
        // Queued with invokeLater so the focus and selection changes run on the Swing event
        // thread.
        SwingUtilities.invokeLater(new ModelNodeHitSelector(this, hit));
    }

    @Override
    public void addMouseListener(MouseListener l) {
        // Listeners go on the inner text component, which is where mouse events arrive, rather
        // than on the viewer.
        viewer.getTextComponent().addMouseListener(l);
    }
}

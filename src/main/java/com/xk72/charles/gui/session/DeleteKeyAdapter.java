/*
 * Removes every node selected in the navigator that produced the key event, but only when the
 * released key is Backspace or Delete.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DeleteKeyAdapter extends KeyAdapter {
    final AbstractSessionFrame frame;

    DeleteKeyAdapter(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {
        int key = keyEvent.getKeyCode();
        if (key != KeyEvent.VK_BACK_SPACE && key != KeyEvent.VK_DELETE)
            return;

        // The navigator is found from the event source, and a null selection ends the handler
        // without removing anything.
        ModelNode[] nodes = (ModelNode[]) Navigator.getNavigator(keyEvent.getSource()).getSelectedNodes();
        if (nodes == null)
            return;

        for (ModelNode node : nodes) {
            node.remove();
        }
    }

}

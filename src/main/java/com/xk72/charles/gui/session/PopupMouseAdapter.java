/*
 * Shows the frame's context menu for the navigator under the mouse when a popup-trigger event
 * arrives. Both press and release are checked because platforms differ in which one is the
 * trigger. The row under the pointer is selected first, so the menu works on the rows selected
 * afterwards.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.model.ModelNode;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseAdapter extends MouseAdapter {
    final AbstractSessionFrame frame;

    PopupMouseAdapter(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void mousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            showPopupMenu(mouseEvent);
            // Consumed so that later listeners do not also act on the trigger.
            mouseEvent.consume();
        }
    }

    @Override
    public void mouseReleased(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            showPopupMenu(mouseEvent);
            mouseEvent.consume();
        }
    }

    private void setNavigatorPoint(MouseEvent mouseEvent) {
        Navigator nav = Navigator.getNavigator(mouseEvent.getSource());
        nav.selectRowAt(mouseEvent.getX(), mouseEvent.getY());
    }

    private void showPopupMenu(MouseEvent mouseEvent) {
        setNavigatorPoint(mouseEvent);

        Navigator nav = Navigator.getNavigator(mouseEvent.getSource());
        ModelNode[] nodes = (ModelNode[]) nav.getSelectedNodes();
        // With no selection, no menu is shown.
        if (nodes == null)
            return;

        frame.showPopup(nodes, nav, mouseEvent);
    }

}

/*
 * Reacts to selection changes in the frame's active navigator by showing the new selection in the
 * viewer and recording it on the frame. A single selected node is viewed alone and marked with
 * "RecordingLimitListener.DontExpire". Nodes from the previous selection lose that mark unless
 * they are the node now shown. If the viewer refuses the change, the navigator is reset to the
 * frame's last recorded selection, and selection actions are refreshed after every event from the
 * active navigator.
 */
package com.xk72.charles.gui.session;

import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.transaction.ViewChangeFailedException;
import com.xk72.charles.model.ModelNode;

import java.util.Arrays;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class NavigatorChangeListener implements ChangeListener {
    final AbstractSessionFrame frame;

    NavigatorChangeListener(AbstractSessionFrame frame) {
        this.frame = frame;
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        Navigator nav = Navigator.getNavigator(evt.getSource());
        // only respond to the active navigator
        if (nav == frame.activeNavigator()) {
            ModelNode[] nodes = (ModelNode[]) nav.getSelectedNodes();
            if (nodes != null) {
                // compare with the previous selection to detect a change
                if (frame.selectedNodes == null || !Arrays.equals(nodes, frame.selectedNodes)) {
                    try {
                        if (nodes.length == 1) {
                            ModelNode mn = nodes[0];
                            frame.viewModelNode(mn);
                            // The mark is set only after viewModelNode returns, so a failed view
                            // leaves the node unmarked.
                            mn.putProperty("RecordingLimitListener.DontExpire", Boolean.TRUE);
                        } else {
                            frame.viewModelNodes(nodes);
                        }
                        if (frame.selectedNodes != null) {
                            for (ModelNode mn : frame.selectedNodes) {
                                // A node still shown keeps its mark.
                                if (nodes.length != 1 || mn != nodes[0])
                                    mn.removeProperty("RecordingLimitListener.DontExpire");
                            }
                        }
                        // Recorded only once the view has changed, so a failed change keeps the
                        // old selection for the reset in the catch.
                        frame.selectedNodes = nodes;
                    } catch (ViewChangeFailedException e) {
                        // if the view was not changed successfully, reset the selection to
                        // what it was previously
                        nav.selectItems(frame.selectedNodes);
                    }
                }
            } else {
                // A null selection clears the viewer but leaves frame.selectedNodes as it was.
                frame.clearViewer();
            }

            frame.switchSelectionActions();
        }
    }
}

/*
 * Keeps a frame subscribed to the model node or node array it is showing, and turns each model or
 * descendant event into a refresh on the Swing event thread. setCurrent moves the listeners from
 * the old value to the new one before storing it. scheduleRefresh and ModelRefreshTask share three
 * flags, guarded by this frame's monitor. Together they collapse a burst of events into one queued
 * refresh, plus one more run for events that arrive while a refresh is running.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

public abstract class ModelTrackingFrame extends ViewFrame implements ModelDescendantListener, ModelListener {
   /**
    * refreshScheduled means a task is queued or running, refreshing means refresh() is executing,
    * and refreshPending means an event came in during the current refresh.
    */
   boolean refreshing, refreshScheduled, refreshPending;

   public ModelTrackingFrame(NodeSelector session) {
      super(session);
   }

   @Override
   protected void setCurrent(Object value) {
      // getCurrent still returns the old value here because super.setCurrent runs last.
      Object current = getCurrent();
      // Any non-array value is cast to ModelNode, so values stored here must be nodes or node
      // arrays.
      if (current != null) {
         if (current instanceof ModelNode[])
            removeModelListeners((ModelNode[]) current);
         else {
            ((ModelNode) current).removeModelListener(this);
            ((ModelNode) current).removeModelDescendantListener(this);
         }
      }

      if (value != null) {
         if (value instanceof ModelNode[]) {
            // remove first so the listeners are not registered twice
            removeModelListeners((ModelNode[]) value);
            addModelListeners((ModelNode[]) value);
         } else {
            // remove first so the listeners are not registered twice
            ((ModelNode) value).removeModelListener(this);
            ((ModelNode) value).removeModelDescendantListener(this);
            ((ModelNode) value).addModelListener(this);
            ((ModelNode) value).addModelDescendantListener(this);
         }
      }

      super.setCurrent(value);
   }

   private void addModelListeners(ModelNode[] nodes) {
      for (ModelNode n : nodes) {
         n.addModelListener(this);
         n.addModelDescendantListener(this);
      }
   }

   private void removeModelListeners(ModelNode[] nodes) {
      for (ModelNode n : nodes) {
         n.removeModelListener(this);
         n.removeModelDescendantListener(this);
      }
   }

   /**
    * Example: three events arrive while a task is queued but not yet running, and only the first
    * queues a task. An event that arrives during refresh() sets refreshPending instead, and the
    * task requeues itself when it finishes.
    */
   protected synchronized void scheduleRefresh() {
      if (!refreshScheduled) {
         refreshScheduled = true;
         SwingUtilities.invokeLater(new ModelRefreshTask(this));
      } else if (refreshing)
         refreshPending = true;
   }

   /**
    * Each handler here only schedules a refresh, leaving the reload to the Swing event thread.
    */
   @Override
   public void modelChanged(final ModelEvent e) {
      scheduleRefresh();
   }

   @Override
   public void modelChildAdded(final ModelEvent e) {
      scheduleRefresh();
   }

   @Override
   public void modelChildRemoved(final ModelEvent e) {
      scheduleRefresh();
   }

   @Override
   public void modelDescendantAdded(final ModelEvent e) {
      scheduleRefresh();
   }

   @Override
   public void modelDescendantChanged(final ModelEvent e) {
      scheduleRefresh();
   }

   @Override
   public void modelDescendantRemoved(final ModelEvent e) {
      scheduleRefresh();
   }
}

/*
 * Feeds session model events into a SessionTreeModel, which a navigator panel displays. Each add,
 * change or remove event, for a direct child or a deeper descendant, becomes a small Runnable
 * queued with SwingUtilities.invokeLater. The tree model is therefore edited only on the Swing
 * event thread, in the order the events arrived. Comparator changes are queued the same way, while
 * filter changes and read calls go straight to the model.
 */
package com.xk72.charles.gui.session.trees;

import com.xk72.charles.gui.navigator.NavigatorTreeModelBase;
import com.xk72.charles.gui.navigator.NavigatorTreeSource;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeFilter;
import com.xk72.charles.model.Session;

import java.util.Comparator;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Builds a tree out of a session model, grouping hosts that don't match
 *  the current location patterns under an other-hosts node */
public class ModelNodeTreeView extends NavigatorTreeModelBase<ModelNode> implements NavigatorTreeSource<ModelNode>, ModelDescendantListener, ModelListener {

  private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.session.trees.SessionStructureTreeBuilder");

  final SessionTreeModel sessionModel;

  public ModelNodeTreeView(Session session, LocationPatternManager patternFilterManager) {
    // Registers for both direct-child and descendant events; the ModelListener methods only
    // forward to the descendant handlers.
    sessionModel = new SessionTreeModel(patternFilterManager, session);
    session.addModelListener(this);
    session.addModelDescendantListener(this);
  }

  public Comparator<ModelNode> getComparator(ModelNode node) {
    return sessionModel.getComparator(node);
  }

  public void setComparator(final ModelNode node, final Comparator<ModelNode> comparator) {
    // Deferred so the sort runs after any updates already queued.
    SwingUtilities.invokeLater(new SetComparatorTask(this, node, comparator));
  }

  public void setFilter(NodeFilter filter) {
    // Runs on the caller's thread, unlike the queued updates.
    sessionModel.setFilter(filter);
  }

  @Override
  public TreeModel getTreeModel() {
    return sessionModel;
  }

  @Override
  public TreePath getPath(ModelNode node) {
    return sessionModel.getPath(node);
  }

  // =============================== ModelListener ==============================

  @Override
  public void modelChildAdded(ModelEvent e) {
    modelDescendantAdded(e);
  }

  @Override
  public void modelChanged(ModelEvent e) {
    modelDescendantChanged(e);
  }

  @Override
  public void modelChildRemoved(ModelEvent e) {
    modelDescendantRemoved(e);
  }

  @Override
  public void modelDescendantAdded(ModelEvent e) {
    // The event's source becomes the parent, and its subject the child, passed to insertChild.
    final ModelNode descendantOf = (ModelNode)e.getSource();
    final ModelNode child = e.getSubject();
    SwingUtilities.invokeLater(new InsertNodeTask(this, descendantOf, child));
  }

  @Override
  public void modelDescendantChanged(ModelEvent e) {
    // Peripheral changes are skipped and never trigger a reorder.
    if (!e.isPeripheralChange()) {
      final ModelNode node = (ModelNode)e.getSource();
      SwingUtilities.invokeLater(new ChildChangedTask(this, node));
    }
  }

  @Override
  public void modelDescendantRemoved(ModelEvent e) {
    final ModelNode node = (ModelNode)e.getSource();
    final ModelNode child = e.getSubject();
    SwingUtilities.invokeLater(new RemoveNodeTask(this, node, child));
  }

}

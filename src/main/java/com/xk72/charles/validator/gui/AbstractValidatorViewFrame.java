package com.xk72.charles.validator.gui;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.list.NodeSelector;
import com.xk72.charles.gui.transaction.frames.AbstractTabbedModelViewFrame;
import com.xk72.charles.gui.transaction.general.ListGeneralViewer;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Base for validator view frames that open with a single overview tab built by the subclass.
 */
public abstract class AbstractValidatorViewFrame extends AbstractTabbedModelViewFrame {

  public AbstractValidatorViewFrame(NodeSelector parentFrame) {
    super(parentFrame);
    // createDetailPanel is called from the constructor, so subclass overrides run before their own
    // fields are initialised.
    addOverviewTab(createDetailPanel());
  }

  protected abstract ListGeneralViewer createDetailPanel();

  @Override
  protected void loadContent(Object content) {
    // Content is either an array of model nodes or a single node; a single node is wrapped so both
    // are shown the same way.
    if (content instanceof ModelNode[]) {
      showNodes((ModelNode[])content);
    }
    else {
      showNodes(new ModelNode[] { (ModelNode)content });
    }
  }

  @Override
  protected void addMenuItems(ViewMenu menu) {
    // Menu shortcut plus 1 selects the overview tab, matching the first tab of the transaction
    // frame.
    menu.add(overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
  }

}

/*
 * Added as a container listener on the tabbed pane, it copies each ContentFrame's title to its tab
 * when the frame is added and subscribes a TitleChangeListener so later title changes reach
 * updateTitle; that listener is removed when the frame leaves.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

/**
 * Keeps tab headers in sync when a component's title changes
 */
class TabTitleSync implements ContainerListener {

  private final JTabbedPane tabbedPane;
  private final PropertyChangeListener titleListener;
  final TabbedDesktopPane pane;

  public TabTitleSync(TabbedDesktopPane tabbedDesktopPane, JTabbedPane tabbedPane) {
    this.pane = tabbedDesktopPane;
    this.titleListener = new TitleChangeListener(this);
    this.tabbedPane = tabbedPane;
  }

  @Override
  public void componentAdded(ContainerEvent e) {
    if (e.getChild() instanceof ContentFrame) {
      // The current title is copied first because the property listener only reports later
      // changes.
      syncTitle((ContentFrame) e.getChild());
      e.getChild().addPropertyChangeListener(titleListener);
    }
  }

  @Override
  public void componentRemoved(ContainerEvent e) {
    if (e.getChild() instanceof ContentFrame) {
      e.getChild().removePropertyChangeListener(titleListener);
    }
  }

  private void syncTitle(ContentFrame child) {
    updateTitle(child, child.getTitle());
  }

  final void updateTitle(ContentFrame source, String title) {
    // A frame not in the pane (index -1), e.g. one already removed, is ignored.
    int index = tabbedPane.indexOfComponent((Component) source);
    if (index != -1) {
      tabbedPane.setTitleAt(index, title);
    }
  }
}

/*
 * Keeps a list of content frames alongside the JTabbedPane and links the two with listeners. A tab
 * change selects the matching frame through TabSelectionListener. The shared frameListener is
 * registered for each frame's "closed" and "selected" properties. frameClosed and frameSelected
 * update the list and the tabs for a frame, and frameFor maps a tab component back to its frame by
 * identity. Frames must come in through addFrame to be both listed and listened to.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main window's desktop: each content frame is a tab. Choosing a tab selects its frame, and a
 * frame that is selected or closed updates the tabs.
 */
public class TabbedDesktopPane extends JPanel {
	private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.lib.TabbedDesktopPane");

	final JTabbedPane tabbedPane = new JTabbedPane();
	private final List<ContentFrame> frames = new ArrayList<ContentFrame>();
	/**
	 * One listener instance serves every frame, so frameClosed can remove exactly what addFrame
	 * registered.
	 */
	private final PropertyChangeListener frameListener = new TabPropertyListener(this);

	public TabbedDesktopPane() {
		super(new BorderLayout());
		UIUtils.configureFramesTabs(tabbedPane);
		tabbedPane.addContainerListener(new TabTitleSync(this, tabbedPane));
		tabbedPane.addMouseListener(new TabPopupListener(this));
		new DropTarget(tabbedPane, new TabDropTargetAdapter(this));
		tabbedPane.addChangeListener(new TabSelectionListener());
		add(tabbedPane, BorderLayout.CENTER);
	}

	public List<ContentFrame> getContentFrames() {
		// Returns a copy, so frameSelected's loop and outside callers can iterate while frames are
		// added, removed or reselected.
		return new ArrayList<ContentFrame>(frames);
	}

	public void addFrame(ContentFrame frame) {
		frames.add(frame);
		frame.addPropertyChangeListener("closed", frameListener);
		frame.addPropertyChangeListener("selected", frameListener);
		tabbedPane.addTab(frame.getTitle(), frame.getComponent());
	}

	/**
	 * Removes the tab of a frame that has closed.
	 */
	void frameClosed(ContentFrame frame) {
		// The listeners are removed first, so the pane stops hearing from a frame it no longer
		// lists.
		frame.removePropertyChangeListener("closed", frameListener);
		frame.removePropertyChangeListener("selected", frameListener);
		frames.remove(frame);
		// Removing the component removes its tab. The tabbed pane may then select another tab,
		// which runs TabSelectionListener.
		tabbedPane.remove(frame.getComponent());
	}

	/**
	 * Shows the tab of a frame that has been selected and deselects the others.
	 */
	void frameSelected(ContentFrame frame) {
		// A vetoed deselection is only logged, so another frame can stay selected.
		for (ContentFrame other : getContentFrames()) {
			if (other != frame && other.isSelected()) {
				try {
					other.setSelected(false);
				} catch (PropertyVetoException e) {
					logger.fine("Deselection vetoed: " + e.getMessage());
				}
			}
		}
		// The tab is changed only when it differs. TabSelectionListener also skips frames that are
		// already selected, so these two paths do not keep triggering each other.
		if (tabbedPane.getSelectedComponent() != frame.getComponent()) {
			tabbedPane.setSelectedComponent(frame.getComponent());
		}
		// Focus moves to the frame's chosen component on each selection, if it names one.
		Component focus = frame.getInitialFocusComponent();
		if (focus != null) {
			focus.requestFocusInWindow();
		}
	}

	private ContentFrame frameFor(Component component) {
		for (ContentFrame frame : frames) {
			if (frame.getComponent() == component) {
				return frame;
			}
		}
		return null;
	}

	/**
	 * Selects the frame whose tab the user chose.
	 */
	class TabSelectionListener implements ChangeListener {
		@Override
		public void stateChanged(ChangeEvent e) {
			// With no tabs, or a component not in the list, frameFor gives null and nothing is
			// selected.
			ContentFrame frame = frameFor(tabbedPane.getSelectedComponent());
			if (frame != null && !frame.isSelected()) {
				try {
					frame.setSelected(true);
				} catch (PropertyVetoException ex) {
					logger.fine("Selection vetoed: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * The context menu of a tab.
	 */
	static class TabPopupMenu extends JPopupMenu {

		TabPopupMenu(final TabbedDesktopPane pane, final ContentFrame frame) {
			add(new AbstractAction("Close") {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Closing is requested from the frame, which may veto it. This action does
						// not remove the tab itself.
						frame.setClosed(true);
					} catch (PropertyVetoException ex) {
						logger.fine("Close vetoed: " + ex.getMessage());
					}
				}
			});
		}
	}
}

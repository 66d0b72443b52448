/*
 * Builds a right-click context menu for one or more session model nodes, rebuilding its items
 * every time it is shown. show clears the menu, calls the subclass's prepare, and prepare fills it
 * by calling the protected add helpers here in whatever order it likes. The helpers read the
 * shared nodes array, the navigator and the global CharlesContext configuration, and attach
 * listeners that hold a reference back to this menu. Subclasses supply the node's Location through
 * toLocation or toLocations, which the ignore, SSL and tool helpers use.
 */
package com.xk72.charles.gui.session.popups;

import com.renleto.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.lib.actions.CollapsePathAction;
import com.xk72.charles.gui.lib.actions.ExpandPathAction;
import com.xk72.charles.gui.navigator.Navigator;
import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.gui.session.actions.ClearOthersAction;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.gui.session.LocationPatternManager;
import com.xk72.charles.gui.session.tables.TableCellTextSearcher;
import com.xk72.charles.gui.session.trees.ModelNodeTreeView;
import com.xk72.charles.gui.session.trees.SessionTree;
import com.xk72.charles.gui.session.trees.SessionTreeView;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeComparator;
import com.xk72.charles.ssl.SSLProxyingLocationTool;
import com.xk72.charles.tools.LocationSelectingTool;
import com.xk72.charles.tools.LocationUsingTool;
import com.xk72.charles.tools.lib.CharlesTool;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public abstract class AbstractModelNodePopupMenu extends JPopupMenu {
    /**
     * Every helper works on the selection held here; the single-node constructor makes it a
     * one-element array.
     */
    protected ModelNode[] nodes;
    protected Navigator<?> navigator;
    /**
     * May be null, as ValidatorMultipleNodePopupMenu passes it; addFocus then adds no item.
     * FocusItemListener reads it through the menu after changing the focus configuration.
     */
    final LocationPatternManager focusManager;
    /**
     * May be null; subclasses add their find action only when it is present.
     */
    protected final AdvancedFindDialog findDialog;

    /**
     * Wrapping the node in an array lets every helper treat a single node and a multi-selection
     * the same way.
     */
    public AbstractModelNodePopupMenu(ModelNode node, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        this(new ModelNode[]{node}, navigator, focusManager, findDialog);
    }

    public AbstractModelNodePopupMenu(ModelNode[] nodes, Navigator<?> navigator, LocationPatternManager focusManager, AdvancedFindDialog findDialog) {
        this.nodes = nodes;
        this.navigator = navigator;
        this.focusManager = focusManager;
        this.findDialog = findDialog;
    }

    /**
     * Items are rebuilt on each call, so the menu always reflects the current configuration and
     * tool state rather than what it was when first shown.
     */
    public void show(MouseEvent e) {
        if (getComponentCount() != 0) removeAll();
        // Subclasses add separators freely after each section, so the menu can end in one or more
        // separators when the last sections add nothing.
        prepare(e);

        // Only trailing separators are removed; a separator at the start or two in a row are left
        // as they are.
        while (getComponentCount() > 0) {
            // Drop trailing separators
            Component comp = getComponent(getComponentCount() - 1);
            if (!(comp instanceof Separator)) break;
            remove(comp);
        }

        // If prepare added nothing, for example a TransactionPopupMenu whose parent is editable,
        // no empty popup is shown.
        if (getComponentCount() != 0)
            show((Component) e.getSource(), e.getX(), e.getY());
    }

    protected abstract void prepare(MouseEvent e);

    /**
     * Returns whether an item was added so callers can decide about a separator; there is no item
     * when there is no focus manager or no node has a Host ancestor.
     */
    protected boolean addFocus() {
        if (focusManager != null) {
            Host[] hosts = getHosts();
                if (hosts != null) {
                    // The checkbox is ticked only when every host is matched by the focus manager;
                    // with hosts A (focused) and B (not), focused ends false.
                    boolean focused = true;
                    for (Host host : hosts) {
                        focused = focused && focusManager.matchesHost(host);
                    }
                    JCheckBoxMenuItem focusItem = new JCheckBoxMenuItem("Focus");
                    focusItem.setSelected(focused);
                    focusItem.addItemListener(new FocusItemListener(this, hosts));
                    add(focusItem);
                    return true;
                }
        }
        return false;
    }

    private Host[] getHosts() {
        // The set removes duplicates, so ten transactions under one host give a single Host.
        Set<Host> hosts = new HashSet<Host>();
        for (ModelNode node : nodes) {
            Host host = findHost(node);
            if (host != null)
                hosts.add(host);
        }
        // Null rather than an empty array signals that no node sits under a host.
        return hosts.isEmpty() ? null : hosts.toArray(new Host[hosts.size()]);
    }

    /**
     * Walks up the parent chain until it reaches a Host, or returns null once it runs past the
     * root.
     */
    private Host findHost(ModelNode node) {
        if (node == null) return null;
        if (node instanceof Host) return (Host) node;
        return findHost(node.getParent());
    }

    /**
     * Only applies when the navigator's model is a ModelNodeTreeView; the navigator's component is
     * then cast to a JTree. Returns true if a sort menu or expand/collapse items were added.
     */
    protected boolean addReorder() {
        if (navigator != null && navigator.getModel() instanceof ModelNodeTreeView) {
            JTree tree = (JTree) navigator.getComponent();
            boolean r = false;

            // The sort menu needs one common parent: parents are compared by identity, and any
            // mismatch or an empty selection leaves parent null and skips the menu.
            ModelNode parent = nodes.length != 0 ? nodes[0].getParent() : null;
            for (int i = 1; i < nodes.length; i++) {
                if (nodes[i].getParent() != parent) {
                    parent = null;
                    break;
                }
            }
            if (parent != null) {
                ModelNode p = parent;
                ModelNodeTreeView mntv = (ModelNodeTreeView) navigator.getModel();
                Comparator<? extends ModelNode> comp = mntv.getComparator(p);
                JMenu sortByMenu = new JMenu("Sort By");
                for (ModelNodeComparator comparator : ModelNodeComparator.values()) {
                    JCheckBoxMenuItem sortByItem = new JCheckBoxMenuItem(comparator.getName());
                    // The current comparator is compared by identity with each enum constant's
                    // comparator, so only the exact instance in use is shown as ticked.
                    sortByItem.setSelected(comp == comparator.getComparator());
                    sortByItem.addItemListener(new ComparatorItemListener(this, mntv, p, comparator));
                    sortByMenu.add(sortByItem);
                }
                add(sortByMenu);
                r = true;
            }

            // Expand and collapse act on the tree's own selection paths, not on the nodes array,
            // and are added only when there is a selection that can be expanded.
            TreePath[] paths = tree.getSelectionPaths();
            if (paths != null && ExpandPathAction.canExpand(tree, paths)) {
                add(new ExpandPathAction(tree, paths));
                add(new CollapsePathAction(tree, paths));
                r = true;
            }
            return r;
        }
        return false;
    }

    protected void addIgnore() {
        JCheckBoxMenuItem ignoreItem = new JCheckBoxMenuItem("Ignore");
        ignoreItem.setSelected(isIgnored());
        ignoreItem.addItemListener(new IgnoreHostsItemListener(this));
        add(ignoreItem);
    }

    protected void addClear() {
        add(new ClearAction(nodes));
    }

    protected void addClearOthers() {
        // Sequence-style navigators get the sequence variant of Clear Others and structure trees
        // the other; any other navigator gets no item.
        if (navigator instanceof TableCellTextSearcher || navigator instanceof SessionTreeView) {
            add(new ClearOthersSequenceAction(nodes));
        } else if (navigator instanceof SessionTree) {
            add(new ClearOthersAction(nodes));
        }
    }

    protected abstract Location toLocation();

    /**
     * Default for single-node menus: a null location gives an empty collection, so callers can
     * iterate without a null check.
     */
    protected Collection<Location> toLocations() {
        Location location = toLocation();
        return location == null ? Collections.<Location>emptyList() : Collections.singleton(location);
    }

    /**
     * True as soon as any location of the ignore key matches one of the recording configuration's
     * ignore-hosts patterns.
     */
    protected boolean isIgnored() {
        LocationPatternConfiguration config = CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getIgnoreHosts();
        for (Location location : getIgnoreKey()) {
            if (LocationMatcher.matches(location, config.getLocationPatterns())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Subclasses can override this to change which locations decide the Ignore checkbox; by
     * default it is the node's own locations.
     */
    protected Collection<Location> getIgnoreKey() {
        return toLocations();
    }

    protected boolean isSelectedLocation(LocationSelectingTool tool) {
        return tool.isSelectedLocation(toLocation());
    }

    protected void selectLocation(LocationSelectingTool tool) {
        tool.selectLocation(toLocation());
    }

    protected void deselectLocation(LocationSelectingTool tool) {
        tool.deselectLocation(toLocation());
    }

    protected void useLocation(LocationUsingTool tool) {
        tool.useLocation(toLocation());
    }

    protected boolean isUsingLocation(LocationUsingTool tool) {
        return tool.isUsingLocation(toLocation());
    }

    /**
     * Adds one checkbox for each registered tool that is a LocationSelectingTool, ticked when that
     * tool already selects this node's location.
     */
    protected void addSelectingTools() {
        CharlesContext context = CharlesContext.getInstance();
        for (CharlesTool tool : context.getAllTools()) {
            if (tool instanceof LocationSelectingTool) {
                LocationSelectingTool selectingTool = (LocationSelectingTool) tool;

                JCheckBoxMenuItem item = new JCheckBoxMenuItem(selectingTool.getName());
                item.setSelected(isSelectedLocation(selectingTool));
                item.addItemListener(new LocationSelectionListener(this, selectingTool));
                add(item);
            }
        }
    }

    protected void addSSLProxyingSelector() {
        // An empty selection adds nothing.
        if (nodes.length > 0) {
            Location location = toLocation();
            SSLProxyingLocationTool tool = new SSLProxyingLocationTool();
            boolean enabled = tool.isSelectedLocation(location);

            // This first item is disabled and only reports the current state; the second item does
            // the toggling, and the listener receives both.
            JMenuItem stateEnabledItem = new JMenuItem(enabled ? "SSL Proxying: Enabled" : "SSL Proxying: Disabled");
            stateEnabledItem.setEnabled(false);
            add(stateEnabledItem);

            JMenuItem item = new JMenuItem(enabled ? "Disable SSL Proxying" : "Enable SSL Proxying");
            item.addActionListener(new SslProxyingActionListener(this, tool, location, item, stateEnabledItem));
            add(item);

            // The toggle is greyed out unless SSL decryption is turned on in the proxy
            // configuration, though the state line is still shown.
            item.setEnabled(CharlesContext.getInstance().getConfiguration().getProxyConfiguration().isDecryptSSL());
        }
    }

    protected void addUsingTools() {
        CharlesContext context = CharlesContext.getInstance();
        for (CharlesTool tool : context.getAllTools()) {
            if (tool instanceof LocationUsingTool) {
                addLocationUsingTool((LocationUsingTool) tool);
            }
        }
    }

    protected void addLocationUsingTool(LocationUsingTool tool) {
        // The ellipsis marks that choosing the item goes on to further interaction with the tool.
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(tool.getName() + "…");
        item.setSelected(isUsingLocation(tool));
        item.addItemListener(new LocationUsingListener(this, tool));
        add(item);
    }
}

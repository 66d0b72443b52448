/*
 * Find window for one session frame: it gathers the query, matching options, scope and
 * where-to-search flags into a FindOptions, starts a SearchTask from an entry node chosen by
 * scope, and shows hits in a results tree. Next and Previous walk that tree's leaves depth-first,
 * wrapping at the ends, and reveal each hit in the session frame. The dialog listens to the
 * session and forwards node removals to the event thread, keeps a deduplicated, size-capped
 * history of searches in its editable combo box, and hides whenever its owner frame hides.
 */
package com.xk72.charles.gui.find;

import com.renleto.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogUtils;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.AutoExpandTreeListener;
import com.xk72.charles.gui.session.AbstractSessionFrame;
import com.xk72.charles.gui.session.trees.SessionTreeCellRenderer;
import com.xk72.charles.macos.MacOSManager;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

/**
 * Registered on the session both as a descendant listener and as a direct-child listener; the
 * child callbacks forward to the descendant ones, so both kinds of event share one code path.
 */
public class AdvancedFindDialog extends JDialog implements ModelDescendantListener, ModelListener {

    /**
     * Cap on history entries; addToHistory drops the last, oldest item when an insert takes the
     * count past it.
     */
    private static final int MAX_HISTORY_SIZE = 50;
    private final CharlesFrame owner;
    /**
     * Session window whose session is searched and in which hits are revealed.
     */
    final AbstractSessionFrame sessionFrame;

    /* text that we're searching for */
    final JComboBox<SearchHistoryItem> input;

    /* search options */
    private final JCheckBox caseSensitive;
    private final JCheckBox wholeWords;
    private final JCheckBox regEx;
    private final JRadioButton scopeSession;
    private final JRadioButton scopeSelection;
    private final JRadioButton scopePath;
    /**
     * Text searched under the Path scope; getOptions copies it whatever scope is chosen, so it
     * also takes part in FindOptions equality.
     */
    final JTextField path;

    /* search components */
    private final JCheckBox whereRequestHeader;
    private final JCheckBox whereRequestBody;
    private final JCheckBox whereResponseHeader;
    private final JCheckBox whereResponseBody;
    private final JCheckBox whereURL;

    /* search results display */
    final JLabel statusLabel;
    final JTree tree;
    /**
     * Results model built on the session; cleared by each search and by setPath.
     */
    final HitsTreeModel hitsTreeModel;

    final JButton findButton;
    final JButton nextButton;
    final JButton previousButton;

    /**
     * Handed to every SearchTask this dialog starts; it is built with the dialog so results can
     * reach the tree and buttons.
     */
    private final SearchCallback callback = new DialogSearchCallback(this);

    public AdvancedFindDialog(final CharlesFrame owner, AbstractSessionFrame sessionFrame) {
        // A null owner makes this an independent window, so its visibility is tied to the owner
        // frame by OwnerVisibilityListener instead.
        super((JFrame) null, "Find in " + sessionFrame.getName());
        this.owner = owner;
        this.sessionFrame = sessionFrame;
        this.owner.addComponentListener(new OwnerVisibilityListener(this));

        Session session = sessionFrame.getSession();
        session.addModelDescendantListener(this);
        session.addModelListener(this);

        /* Search input */
        input = new JComboBox<>();
        input.setEditable(true);
        // The custom editor is needed because items are SearchHistoryItem objects while the user
        // types plain strings; getOptions accepts either kind of selected item.
        input.setEditor(new HistoryEditor(this));
        input.addItemListener(new HistoryItemListener(this));

        /* Search settings */
        caseSensitive = new MyCompactCheckBox("Case sensitive");
        wholeWords = new MyCompactCheckBox("Whole words only");
        regEx = new MyCompactCheckBox("Regular expression");

        /* scope radio buttons */
        ButtonGroup bg = new ButtonGroup();
        scopeSession = new JRadioButton("Session");
        scopeSelection = new JRadioButton("Selected");
        scopePath = new JRadioButton("Path");
        path = new JTextField(20);
        path.setEnabled(false);

        bg.add(scopeSession);
        bg.add(scopeSelection);
        bg.add(scopePath);
        scopeSession.setSelected(true);
        scopePath.addItemListener(new ScopePathListener(this));

        /* check boxes */
        whereRequestHeader = new JCheckBox("Request Header");
        whereRequestBody = new JCheckBox("Request Body");
        whereResponseHeader = new JCheckBox("Response Header");
        whereResponseBody = new JCheckBox("Response Body");
        whereURL = new JCheckBox("Request URL");

        whereRequestHeader.setSelected(true);
        whereRequestBody.setSelected(true);
        whereResponseHeader.setSelected(true);
        whereResponseBody.setSelected(true);
        // All five places are searched by default, which getOptions encodes as where flags 31.
        whereURL.setSelected(true);

        /* widget layout */

        Container pane = getContentPane();
        // One column with wrap: each add starts a new row unless a "split n" constraint packs the
        // next n components into that row.
        pane.setLayout(new MigLayout("wrap,fill", "[]"));

        pane.add(new JLabel("Text to find:"), "aligny top,label,split 3");
        JPanel inputPanel = new JPanel(new GridLayout(2, 1));
        inputPanel.add(input);
        inputPanel.add(FormUtils.createHelpLabel(
            "* matches any string, ? matches any character, \\ escapes *, ? and \\"));
        pane.add(inputPanel, "aligny top,growx");

        JPanel optionsPanel = new JPanel(new MigLayout("wrap,ins 0", "[]"));
        optionsPanel.add(regEx);
        optionsPanel.add(caseSensitive);
        optionsPanel.add(wholeWords);
        pane.add(optionsPanel, "aligny top");

        JPanel scopePanel = new JPanel(new MigLayout("ins r", "[][][][fill,grow]"));
        scopePanel.setBorder(FormUtils.createTitledBorder("Scope"));
        scopePanel.add(scopeSession);
        scopePanel.add(scopeSelection);
        scopePanel.add(scopePath);
        scopePanel.add(path);
        pane.add(scopePanel, "growx");

        JPanel optionsPanel2 = new JPanel(new MigLayout("ins r", "[fill,grow]"));
        optionsPanel2.setBorder(FormUtils.createTitledBorder("Search In"));
        optionsPanel2.add(whereURL);
        optionsPanel2.add(whereRequestHeader);
        optionsPanel2.add(whereRequestBody);
        optionsPanel2.add(whereResponseHeader);
        optionsPanel2.add(whereResponseBody);
        pane.add(optionsPanel2, "growx");


        // Menu shortcut key plus G (Command on macOS, Ctrl elsewhere) goes to the next hit; adding
        // Shift goes to the previous one.
        KeyStroke nextKS = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
        Action nextAction = new AbstractAction("Next", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                findNext();
            }
        };
        // The tooltip is built from the same KeyStroke, so it always names the platform's real
        // shortcut.
        nextAction.putValue(
            Action.SHORT_DESCRIPTION,
            "Next (" +
                InputEvent.getModifiersExText(nextKS.getModifiers()) +
                KeyEvent.getKeyText(nextKS.getKeyCode()) + ")");

        KeyStroke previousKS = KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
        Action previousAction = new AbstractAction("Previous", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                findPrevious();
            }
        };
        previousAction.putValue(
            Action.SHORT_DESCRIPTION,
            "Previous (" +
                InputEvent.getModifiersExText(previousKS.getModifiers()) +
                KeyEvent.getKeyText(previousKS.getKeyCode()) + ")");

        statusLabel = new JLabel("");
        nextButton = new JButton(nextAction);
        previousButton = new JButton(previousAction);
        // Both start disabled; search() disables them again, along with Find, before starting each
        // task.
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
        findButton = new JButton("Find");
        JButton closeButton = new JButton("Cancel");

        pane.add(statusLabel, "split 5,growx");
        pane.add(nextButton, "wmin button");
        pane.add(previousButton, "wmin button");
        pane.add(closeButton, "tag cancel");
        pane.add(findButton, "tag ok,gaptop u,gapbottom u");

        closeButton.addActionListener(new CloseAction(this));
        findButton.addActionListener(new FindAction(this));

        this.hitsTreeModel = new HitsTreeModel(session);
        this.tree = new HitsTree(this, hitsTreeModel);
        tree.setShowsRootHandles(true);
        tree.setRootVisible(false);
        tree.setCellRenderer(new SessionTreeCellRenderer());
        tree.addTreeExpansionListener(new AutoExpandTreeListener());

        tree.addMouseListener(new HitsTreeMouseListener(this));

        pane.add(new JScrollPane(tree), "push,grow");

        // Enter anywhere in the form runs Find.
        getRootPane().setDefaultButton(findButton);
        // Root pane bindings with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT make the shortcuts work
        // whichever child holds focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(nextKS, "next");
        getRootPane().getActionMap().put("next", nextAction);
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(previousKS, "previous");
        getRootPane().getActionMap().put("previous", previousAction);
        KeyStroke escapeKS = KeyStroke.getKeyStroke("ESCAPE");
        Action closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        };

        // Menu shortcut plus W closes the dialog only on macOS; Escape closes it on every
        // platform.
        if (MacOSManager.isMacOSAvailable()) {
            getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "close");
        }

        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKS, "close");
        getRootPane().getActionMap().put("close", closeAction);
        // Binding Escape on the tree itself lets Escape close the dialog even while the focused
        // tree handles keys first.
        tree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKS, "escape");
        tree.getActionMap().put("escape", closeAction);
        // Enter reveals the selected row only when it is a ModelNodeHit, so group rows are
        // ignored.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        tree.getActionMap().put("open", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TreePath selectionPath = tree.getSelectionPath();
                if (selectionPath != null && selectionPath.getLastPathComponent() instanceof ModelNodeHit) {
                    revealHit((ModelNodeHit) selectionPath.getLastPathComponent());
                }
            }
        });

        // Pack gives the preferred size, then 100 by 30 pixels of room are added; the dialog opens
        // 20 pixels right of and below the owner frame.
        pack();
        setSize(getWidth() + 100, getHeight() + 30);
        DialogUtils.fixMinimumSize(this);
        setResizable(true);
        setLocation((int) owner.getLocation().getX() + 20, (int) owner.getLocation().getY() + 20);
    }

    /**
     * Reads the widgets into a new FindOptions. The selected item is a SearchHistoryItem when
     * picked from history and a String when typed. Where flags combine one bit per box, e.g. only
     * Request Header and Request URL gives 1|16 = 17. Any scope other than Session or Selection
     * counts as Path.
     */
    final FindOptions getOptions() {

        String t;
        Object selected = input.getSelectedItem();
        if (selected instanceof SearchHistoryItem) {
            t = ((SearchHistoryItem) selected).getQuery();
        } else {
            t = (String) selected;
        }

        int whereFlags =
            (whereRequestHeader.isSelected() ? 1 : 0) |
            (whereRequestBody.isSelected() ? 2 : 0) |
            (whereResponseHeader.isSelected() ? 4 : 0) |
            (whereResponseBody.isSelected() ? 8 : 0) |
            (whereURL.isSelected() ? 16 : 0);
        FindOptions.Scope scopeFlag = scopeSession.isSelected() ?
            FindOptions.Scope.SESSION :
            (scopeSelection.isSelected() ?
                FindOptions.Scope.SELECTION :
                FindOptions.Scope.PATH);

        return new FindOptions(
            caseSensitive.isSelected(),
            wholeWords.isSelected(),
            regEx.isSelected(),
            whereFlags,
            t,
            scopeFlag,
            path.getText());
    }

    /**
     * Reverse of getOptions: pushes saved options back into the widgets, testing each where bit;
     * e.g. flags 10 (2|8) ticks only the two body boxes.
     */
    void setOptions(FindOptions options) {
        regEx.setSelected(options.isRegEx());
        caseSensitive.setSelected(options.isCaseSensitive());
        wholeWords.setSelected(options.isWholeWords());
        whereRequestHeader.setSelected((options.getWhereFlags() & 1) != 0);
        whereRequestBody.setSelected((options.getWhereFlags() & 2) != 0);
        whereResponseHeader.setSelected((options.getWhereFlags() & 4) != 0);
        whereResponseBody.setSelected((options.getWhereFlags() & 8) != 0);
        whereURL.setSelected((options.getWhereFlags() & 16) != 0);

        // Selecting one radio button clears the others through their ButtonGroup.
        switch (options.getScope()) {
            case PATH:
                scopePath.setSelected(true);
                break;
            case SELECTION:
                scopeSelection.setSelected(true);
                break;
            case SESSION:
                scopeSession.setSelected(true);
                break;
        }

        path.setText(options.getPath());
    }

    /**
     * Selecting all editor text on each opening lets typing replace the last query at once.
     */
    @Override public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            input.getEditor().selectAll();
        }
    }

    /**
     * Switches to Path scope with the given path, and clears old hits and status so results from
     * an earlier search are not shown under the new scope.
     */
    public void setPath(String path) {
        scopePath.setSelected(true);
        this.path.setText(path);
        hitsTreeModel.clear();
        statusLabel.setText("");
    }

    /**
     * Clears results, picks the entry node from the scope, locks the UI with a wait cursor and
     * disabled buttons, then hands the work to a SearchTask that reports through the callback.
     * Session and Path both start at the whole session; Selection starts at the selected node.
     */
    public void search(FindOptions options) {
        // empty the results tree
        hitsTreeModel.clear();

        ModelNode entryNode;
        if (options.getScope() == FindOptions.Scope.SESSION) {
            // the entry point node is the entire session
            entryNode = sessionFrame.getSession();
        } else if (options.getScope() == FindOptions.Scope.PATH) {
            // the entry point node is the entire session
            entryNode = sessionFrame.getSession();
        } else {
            // the entry point node is the first selected node
            entryNode = sessionFrame.getSelectedModelNode();
        }

        statusLabel.setText("Searching…");
        nextButton.setEnabled(false);
        previousButton.setEnabled(false);
        findButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Only RuntimeExceptions thrown while creating or starting the task are caught, and their
        // message goes to the context's error reporting.
        try {
            new SearchTask(callback, options, entryNode).execute();
        } catch (RuntimeException re) {
            CharlesContext.getInstance().error(re.getMessage());
        }
    }

    /**
     * Moves this search to the top of the history. Every entry with equal options is removed
     * wherever it sits, unless the first match is already at index 0, which stops the loop and
     * skips the insert. E.g. history [A, B, C] with a repeat of B removes B and inserts a new item
     * with this rank at the top: [B, A, C].
     */
    void addToHistory(FindOptions options, int rank) {
        boolean first = true;
        for (int j = 0; j < input.getItemCount(); j++) {
            SearchHistoryItem it = input.getItemAt(j);
            if (it.getOptions().equals(options)) {
                if (j == 0) {
                    first = false;
                    break;
                }
                // if this is currently selected in the drop down, refresh its presentation
                if (input.getSelectedIndex() == j) {
                    input.setSelectedItem(it.getQuery());
                }
                input.removeItemAt(j);
                // Stepping back makes up for the shift after removal, so the item that moved into
                // slot j is still checked.
                j--;
            }
        }
        if (first) {
            // the most recent search goes first
            input.insertItemAt(new SearchHistoryItem(options, rank), 0);
            // At most one item is added per call, so dropping one last item keeps the count at
            // MAX_HISTORY_SIZE.
            if (input.getItemCount() > MAX_HISTORY_SIZE) {
                input.removeItemAt(input.getItemCount() - 1);
            }
        }
    }

    /**
     * Shows the owner frame, brings the session frame forward, then selects the hit there; with no
     * session frame nothing happens.
     */
    private void revealHit(ModelNodeHit hit) {
        if (sessionFrame != null) {
            owner.setVisible(true);
            owner.bringToFront(sessionFrame);
            sessionFrame.select(hit);
        }
    }

    public void findNext() {
        ModelNodeHit selectNextHit = selectNextHit();
        if (selectNextHit != null) {
            revealHit(selectNextHit);
        }
    }

    /**
     * Steps forward in depth-first order from the selected path, or from the root when nothing is
     * selected, until it reaches a leaf, which is cast to ModelNodeHit and then selected, scrolled
     * to and focused. Passing the root counts as one wrap; reaching it a second time means a full
     * lap found no leaf, so null ends the walk instead of looping forever.
     */
    final ModelNodeHit selectNextHit() {
        TreeModel tm = tree.getModel();
        TreePath selected = tree.getSelectionPath();
        if (selected == null) {
            selected = new TreePath(tm.getRoot());
        }
        int rollover = 0;
        do {
            if (selected.getParentPath() == null) {
                rollover++;
                if (rollover > 1) {
                    return null;
                }
            }
            selected = nextPath(tm, selected);
        } while (!tm.isLeaf(selected.getLastPathComponent()));

        tree.setSelectionPath(selected);
        tree.scrollPathToVisible(selected);
        tree.requestFocusInWindow();
        return (ModelNodeHit) selected.getLastPathComponent();
    }

    /**
     * Preorder successor: descend to the first child when there is one, otherwise climb to the
     * nearest ancestor with a later sibling and take that sibling. When none exists the walk has
     * passed the last node and restarts at the root. Example: root→[A→[a1, a2], B→[b1]]; after a2
     * it climbs to A and returns B.
     */
    private TreePath nextPath(TreeModel tm, TreePath curPath) {
        Object item = curPath.getLastPathComponent();

        int s = tm.getChildCount(item);
        if (s > 0) {
            // walk down
            return curPath.pathByAddingChild(tm.getChild(item, 0));
        } else {
            // try at the same level
            TreePath parent = curPath.getParentPath();
            Object i = item;
            while (parent != null) {
                Object p = parent.getLastPathComponent();
                int index = tm.getIndexOfChild(p, i);
                // A later sibling exists only when index + 1 is below the child count.
                if (index + 1 < tm.getChildCount(p)) {
                    return parent.pathByAddingChild(tm.getChild(p, index + 1));
                } else {
                    parent = parent.getParentPath();
                    i = p;
                }
            }

            return new TreePath(tm.getRoot());
        }
    }

    public void findPrevious() {
        ModelNodeHit selectNextHit = selectPreviousHit();
        if (selectNextHit != null) {
            revealHit(selectNextHit);
        }
    }

    /**
     * Same lap-counting loop as selectNextHit but stepping with previousPath, so moving back from
     * the first hit wraps to the last one.
     */
    final ModelNodeHit selectPreviousHit() {
        TreeModel tm = tree.getModel();
        TreePath selected = tree.getSelectionPath();
        if (selected == null) {
            selected = new TreePath(tm.getRoot());
        }
        int rollover = 0;
        do {
            if (selected.getParentPath() == null) {
                rollover++;
                if (rollover > 1) {
                    return null;
                }
            }
            selected = previousPath(tm, selected);
        } while (!tm.isLeaf(selected.getLastPathComponent()));
        tree.setSelectionPath(selected);
        tree.scrollPathToVisible(selected);
        tree.requestFocusInWindow();
        return (ModelNodeHit) selected.getLastPathComponent();
    }

    /**
     * Descends to the last child when there are children, otherwise climbs to the nearest ancestor
     * with an earlier sibling and returns that sibling. In root→[A→[a1, a2], B→[b1]], from b1 it
     * returns A, and the caller, finding A is no leaf, descends again to a2; from a1 it returns
     * the root.
     */
    private TreePath previousPath(TreeModel tm, TreePath curPath) {
        Object item = curPath.getLastPathComponent();

        int s = tm.getChildCount(item);
        if (s > 0) {
            // walk down
            return curPath.pathByAddingChild(tm.getChild(item, tm.getChildCount(item) - 1));
        } else {
            // try at the same level
            TreePath parent = curPath.getParentPath();
            Object i = item;
            while (parent != null) {
                Object p = parent.getLastPathComponent();
                int index = tm.getIndexOfChild(p, i);
                if (index > 0) {
                    return parent.pathByAddingChild(tm.getChild(p, index - 1));
                } else {
                    parent = parent.getParentPath();
                    i = p;
                }
            }

            return new TreePath(tm.getRoot());
        }
    }

    /**
     * Additions are ignored, so hits only ever come from running a search.
     */
    @Override
    public void modelDescendantAdded(ModelEvent me) {
    }

    @Override
    public void modelDescendantRemoved(ModelEvent me) {
        // As read here, the event source is the removed node and its subject is the parent.
        // invokeLater defers the update so the results model changes on the event dispatch thread,
        // as Swing requires for tree changes.
        ModelNode nodeToRemove = (ModelNode) me.getSource();
        ModelNode parent = me.getSubject();
        SwingUtilities.invokeLater(new RemoveDescendantTask(this, nodeToRemove, parent));
    }

    @Override
    public void modelDescendantChanged(ModelEvent me) {
    }

    @Override
    public void modelChildAdded(ModelEvent me) {
        // Direct-child events take the descendant path, so immediate children and deeper nodes are
        // handled alike.
        modelDescendantAdded(me);
    }

    @Override
    public void modelChildRemoved(ModelEvent me) {
        modelDescendantRemoved(me);
    }

    @Override
    public void modelChanged(ModelEvent me) {
        modelDescendantChanged(me);
    }

}
